package net.zalvovan.m.push.gcm.impl;

import android.graphics.Bitmap;

/**
 * A nonzero errorCode is either the HTTP status or one of Network's own codes. Network calls this
 * on the main thread.
 */
public interface GetBitmapListener {
	/** errorCode 0 means the bitmap was downloaded. */
	void onGetGMC2(int errorCode, Bitmap bitmap);
}
