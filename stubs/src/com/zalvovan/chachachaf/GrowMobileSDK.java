/*
 * Stand-in for the GrowMobile attribution SDK, which no registry serves: only its error log, which the install
 * receiver calls, writing to the Android log.
 */
package com.zalvovan.chachachaf;

import android.util.Log;

public class GrowMobileSDK {
	public static class GrowMobileLog {
		public static void e(String message) {
			Log.e("GrowMobile", message);
		}
	}
}
