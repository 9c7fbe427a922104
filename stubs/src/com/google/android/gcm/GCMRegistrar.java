/*
 * Stand-in for the old GCM client library's registrar (GCM itself can't be reached): registering answers at once
 * with the REGISTRATION broadcast GCM would send, carrying an id made from the sender id and the app;
 * unregistering answers with the "unregistered" broadcast.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		String id = "APA91-" + String.join("-", senderIds) + "-" + Integer.toHexString(context.getPackageName().hashCode());
		send(context, "registration_id", id);
	}

	public static void unregister(Context context) {
		send(context, "unregistered", context.getPackageName());
	}

	private static void send(Context context, String key, String value) {
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(key, value);
		context.sendBroadcast(intent);
	}
}
