/*
 * Wraps the buddies parsed from a JSON array as User objects; a null array gives an empty list
 * rather than an error.
 */
package net.zalvovan.m.platform.api.model;

import java.util.List;

import org.json.JSONArray;

/**
 * The user's buddies on the platform.
 */
public class BuddyList {
	private final List<User> buddies;

	public BuddyList(JSONArray array) {
		buddies = User.list(array);
	}

	public List<User> getBuddies() {
		return buddies;
	}

	@Override
	public String toString() {
		return "BuddyList" + buddies;
	}
}
