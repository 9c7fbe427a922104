package net.zalvovan.m.platform.api.model;

import java.util.List;

/**
 * The channel friends, split into those who play the game (they have a user key) and those who don't.
 */
public class ChannelBuddyList {
	private final List<ChannelBuddy> playedList;
	private final List<ChannelBuddy> unplayedList;

	/**
	 * The given lists are kept as passed. Played entries have a user key; unplayed ones have null.
	 */
	public ChannelBuddyList(List<ChannelBuddy> playedList, List<ChannelBuddy> unplayedList) {
		this.playedList = playedList;
		this.unplayedList = unplayedList;
	}

	public List<ChannelBuddy> getPlayedList() {
		return playedList;
	}

	public List<ChannelBuddy> getUnplayedList() {
		return unplayedList;
	}

	@Override
	public String toString() {
		return "ChannelBuddyList{played=" + playedList + ", unplayed=" + unplayedList + "}";
	}
}
