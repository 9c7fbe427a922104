package com.zalvovan.chachachaf;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The game's service plugin (its messages go to ZalvovanService_PluginReciver).
 */
public class ZalvovanServicePlugins {
	private final Activity activity;

	public ZalvovanServicePlugins(Activity activity) {
		this.activity = activity;
	}

	/** Whether the Facebook app is installed on the device. */
	public boolean isFaceBookInstall() {
		try {
			// Flag 0 asks for no package details: whether the lookup throws is the whole answer.
			activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
