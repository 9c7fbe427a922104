/*
 * Resolves a resource id by type and name inside the app's own package; getIdentifier gives 0 when
 * nothing matches.
 */
package net.zalvovan.m.push.gcm.impl;

import android.content.Context;

public class Utils {
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
