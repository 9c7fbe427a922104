package net.zalvovan.m.platform.api;

import android.content.Context;
import android.content.Intent;

/**
 * The app's push handler: the push service tells it of registrations, messages and errors.
 */
public interface Push {
	void onError(Context context, String errorId);

	void onMessage(Context context, Intent intent);

	/**
	 * Gets the new registration id. onUnregistered gets the id being dropped.
	 */
	void onRegistered(Context context, String registrationId);

	void onUnregistered(Context context, String registrationId);
}
