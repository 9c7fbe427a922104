/*
 * Builds users from JSON, reading the user key and the profile fields from the same object.
 */
package net.zalvovan.m.platform.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A platform user: the user key and the profile.
 */
public class User {
	private final String userKey;
	private final Profile profile;

	public User(JSONObject json) {
		// A missing userKey becomes an empty string, not null.
		userKey = json.optString("userKey");
		profile = new Profile(json);
	}

	static List<User> list(JSONArray array) {
		List<User> users = new ArrayList<User>();
		// A null array yields an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			users.add(new User(array.optJSONObject(i)));
		}
		return users;
	}

	public String getUserKey() {
		return userKey;
	}

	public Profile getProfile() {
		return profile;
	}

	@Override
	public String toString() {
		return "User{userKey=" + userKey + ", " + profile + "}";
	}
}
