package net.zalvovan.m.platform.api;

import net.zalvovan.m.Session;

/**
 * The SDK's log: forwards to android.util.Log while Session's logging is on.
 */
public class Log {
	/**
	 * Checked on every call, so a change to Session's logging takes effect at once.
	 */
	public static void d(String tag, String msg) {
		if (Session.isLogging())
			android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (Session.isLogging())
			android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (Session.isLogging())
			android.util.Log.e(tag, msg);
	}
}
