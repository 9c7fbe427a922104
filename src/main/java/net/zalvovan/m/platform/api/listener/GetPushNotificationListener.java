/*
 * Callback with the result and whether the device allows push messages.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface GetPushNotificationListener {
	void onGetPushNotification(Result result, boolean enable);
}
