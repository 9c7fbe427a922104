/*
 * Holds at most one partial wake lock in a static field shared by every caller, with synchronized
 * methods so acquire and release don't interleave.
 */
package net.zalvovan.m.push.gcm.impl;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake from a push's arrival until its popup is up.
 */
public class AlarmWakeLock {
	private static final long TIMEOUT_MS = 10000;
	private static PowerManager.WakeLock wakeLock;

	public static synchronized void acquireWakeLock(Context context) {
		// Releasing first keeps a repeated push from leaving an earlier lock held.
		releaseWakeLock();
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZalvovanS.Push:push");
		wakeLock.acquire(TIMEOUT_MS);
	}

	public static synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
