/*
 * Resource and file lookups for the popup views.
 */
package net.zalvovan.m.marblepop.impl;

import android.content.Context;

import java.io.File;

public class Utils {
	/**
	 * Finds a resource by name and type in the app's own package; 0 means it wasn't found.
	 */
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static boolean isExistFile(Context context, String fileName) {
		return new File(context.getFilesDir(), fileName).exists();
	}
}
