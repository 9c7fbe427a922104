/*
 * Reads the account's link flags and buddy count from a JSON answer.
 */
package net.zalvovan.m.platform.api.model;

import org.json.JSONObject;

/**
 * What the account is linked to: buddies, a mobile number, an e-mail id, a facebook id.
 */
public class UserLinkedState {
	private final int buddyCount;
	private final boolean mobileNumber;
	private final boolean emailId;
	private final boolean facebookId;

	public UserLinkedState(JSONObject json) {
		// Missing keys read as 0 or false, so an empty object means no buddies and nothing linked.
		buddyCount = json.optInt("buddyCount");
		mobileNumber = json.optBoolean("mobileNumber");
		emailId = json.optBoolean("emailId");
		facebookId = json.optBoolean("facebookId");
	}

	public int getBuddyCount() {
		return buddyCount;
	}

	public boolean isMobileNumber() {
		return mobileNumber;
	}

	public boolean isEmailId() {
		return emailId;
	}

	public boolean isFacebookId() {
		return facebookId;
	}

	@Override
	public String toString() {
		return "UserLinkedState{buddyCount=" + buddyCount + ", mobileNumber=" + mobileNumber + ", emailId=" + emailId
				+ ", facebookId=" + facebookId + "}";
	}
}
