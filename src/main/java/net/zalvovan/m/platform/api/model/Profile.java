/*
 * Reads the nickname, phone number and image link from one JSON object, with defaults for keys
 * that are missing.
 */
package net.zalvovan.m.platform.api.model;

import org.json.JSONObject;

/**
 * A user's profile as the account server or the channel gives it.
 */
public class Profile {
	private final String nickname;
	private final String phoneNumber;
	private final String profileImageUrl;

	public Profile(JSONObject json) {
		// A missing key or a JSON null gives a null nickname, while the other two fields fall back
		// to an empty string.
		nickname = json.isNull("nickname") ? null : json.optString("nickname");
		phoneNumber = json.optString("phoneNumber", "");
		profileImageUrl = json.optString("profileImageUrl", "");
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	@Override
	public String toString() {
		return "Profile{nickname=" + nickname + ", phoneNumber=" + phoneNumber + ", profileImageUrl=" + profileImageUrl + "}";
	}
}
