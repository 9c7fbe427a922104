/*
 * Fetches an image by HTTP GET on the session's thread pool and decodes it into a Bitmap. It then
 * posts the outcome to the main looper, so the listener always runs on the main thread. Code 0
 * comes with a decoded bitmap; any other code comes with a null bitmap.
 */
package net.zalvovan.m.push.gcm.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.HttpConnector;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Network {
	/** Downloads an image in the background and answers on the main thread. */
	public static void getBitmap(Context context, final String url, final GetBitmapListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		Session.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				int errorCode;
				try {
					HttpResponse response = new HttpConnector(url, "GET").execute((Map<String, String>) null);
					// A non-200 status becomes the error code itself, e.g. 404 is passed on as
					// 404.
					errorCode = response.getStatusLine().getStatusCode() == 200 ? 0 : response.getStatusLine().getStatusCode();
					if (errorCode == 0) {
						byte[] bytes = EntityUtils.toByteArray(response.getEntity());
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						// Bytes that BitmapFactory can't decode get a fixed code of their own, as
						// does any exception thrown below.
						errorCode = bitmap == null ? 69634 : 0;
					}
				} catch (Exception e) {
					errorCode = 65539;
				}
				final int fErrorCode = errorCode;
				final Bitmap fBitmap = bitmap;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onGetGMC2(fErrorCode, fBitmap);
					}
				});
			}
		});
	}
}
