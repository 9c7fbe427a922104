package net.zalvovan.m.platform.api.model;

import org.json.JSONObject;

/**
 * A channel's user: the platform user key (null when the user has no account) and the channel's own id.
 */
public class ChannelUser {
	private final String userKey;
	private final String channelUserKey;
	private final Profile profile;

	/**
	 * profile must not be null, since Profile reads it directly. With an empty object, nickname is
	 * null and the other fields are empty strings.
	 */
	public ChannelUser(String userKey, String channelUserKey, JSONObject profile) {
		this.userKey = userKey;
		this.channelUserKey = channelUserKey;
		this.profile = new Profile(profile);
	}

	public String getUserKey() {
		return userKey;
	}

	public String getChannelUserKey() {
		return channelUserKey;
	}

	public Profile getProfile() {
		return profile;
	}

	@Override
	public String toString() {
		// The simple class name lets a ChannelBuddy print as itself.
		return getClass().getSimpleName() + "{userKey=" + userKey + ", channelUserKey=" + channelUserKey + ", " + profile + "}";
	}
}
