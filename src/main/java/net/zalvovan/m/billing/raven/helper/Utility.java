/*
 * Reads values from the application's manifest meta-data.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utility {
	/** The application's meta-data value for the key, or null. */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none. getString gives null for a missing
			// key or for a value that is not a string.
			return info.metaData == null ? null : info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
