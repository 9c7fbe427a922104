/*
 * Callback for channel users matched to user keys; the list is null when the call fails.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.model.ChannelUserList;

public interface ChannelUserListListener {
	void onReceiveChannelUserList(Result result, ChannelUserList channelUserList);
}
