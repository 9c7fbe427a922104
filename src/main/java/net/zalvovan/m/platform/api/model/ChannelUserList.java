/*
 * Holds the channel users it is given, keeping the caller's list itself rather than a copy.
 */
package net.zalvovan.m.platform.api.model;

import java.util.List;

public class ChannelUserList {
	private final List<ChannelUser> channelUsers;

	public ChannelUserList(List<ChannelUser> channelUsers) {
		this.channelUsers = channelUsers;
	}

	@Override
	public String toString() {
		return "ChannelUserList" + channelUsers;
	}
}
