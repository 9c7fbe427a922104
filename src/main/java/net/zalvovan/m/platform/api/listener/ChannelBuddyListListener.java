/*
 * Callback for channel friends in two forms: the model split into played and unplayed friends, or
 * the channel's raw JSON. Manager calls one of the two per request, the JSON form for kakao and
 * the model for facebook.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.model.ChannelBuddyList;

import org.json.JSONObject;

public interface ChannelBuddyListListener {
	void onReceiveChannelBuddyList(Result result, ChannelBuddyList channelBuddyList);

	void onReceiveChannelBuddyList(Result result, JSONObject channelBuddyList);
}
