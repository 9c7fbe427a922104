/*
 * Keeps the device's push registration in the private preferences file "ZALVOVAN_PUSH", one key
 * per value. Each load reads its key with a default (null for the two strings, 0 for the flag).
 * Each save edits only its own key, so the others keep their values.
 */
package net.zalvovan.m.push.gcm.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push registration stored on the device: GCM registration id, user key and allow flag (0 allow, 1 deny).
 */
public class SharedPreferencesStorage {
	private static final String PREFS_NAME = "ZALVOVAN_PUSH";
	private static final String REGISTRATION_ID = "registrationId";
	private static final String USER_KEY = "userKey";
	private static final String PUSH_ALLOW_FLAG = "pushAllowFlag";

	private final SharedPreferences prefs;

	public SharedPreferencesStorage(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String loadRegistrationId() {
		return prefs.getString(REGISTRATION_ID, null);
	}

	public void saveRegistrationId(String registrationId) {
		// commit() writes before returning, so a load straight after a save sees the new value;
		// the calling thread waits for the disk write.
		prefs.edit().putString(REGISTRATION_ID, registrationId).commit();
	}

	public String loadUserKey() {
		return prefs.getString(USER_KEY, null);
	}

	public void saveUserKey(String userKey) {
		prefs.edit().putString(USER_KEY, userKey).commit();
	}

	public int loadPushAllowFlag() {
		// A device that has never saved the flag reads 0, which the class comment calls allow.
		return prefs.getInt(PUSH_ALLOW_FLAG, 0);
	}

	public void savePushAllowFlag(int flag) {
		prefs.edit().putInt(PUSH_ALLOW_FLAG, flag).commit();
	}
}
