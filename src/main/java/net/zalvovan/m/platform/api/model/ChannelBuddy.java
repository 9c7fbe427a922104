/*
 * A ChannelUser for a channel friend; it adds nothing to its parent.
 */
package net.zalvovan.m.platform.api.model;

import org.json.JSONObject;

public class ChannelBuddy extends ChannelUser {
	public ChannelBuddy(String userKey, String channelUserKey, JSONObject profile) {
		super(userKey, channelUserKey, profile);
	}
}
