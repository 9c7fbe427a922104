/*
 * Callback for the channel's own user: either a model built from the channel's answer or the
 * channel's raw JSON, depending on the channel.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.model.ChannelUser;

import org.json.JSONObject;

public interface ChannelUserListener {
	void onReceiveChannelUser(Result result, ChannelUser channelUser);

	void onReceiveChannelUser(Result result, JSONObject channelUser);
}
