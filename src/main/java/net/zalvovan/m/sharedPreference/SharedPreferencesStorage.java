package net.zalvovan.m.sharedPreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values (the signed-in user key) in SharedPreferences; a null name means the SDK's own file.
 */
public class SharedPreferencesStorage {
	public static final String PREFS_NAME = "ZALVOVAN_SDK";
	private static final String KEY_USER_KEY = "userKey";

	private final SharedPreferences prefs;

	public SharedPreferencesStorage(Context context, String name) {
		// A null name opens ZALVOVAN_SDK; any other name is a separate file with its own user key.
		prefs = context.getSharedPreferences(name == null ? PREFS_NAME : name, Context.MODE_PRIVATE);
	}

	public String getUserKey() {
		// Null when no user key has been stored.
		return prefs.getString(KEY_USER_KEY, null);
	}

	public void setUserKey(String userKey) {
		prefs.edit().putString(KEY_USER_KEY, userKey).commit();
	}
}
