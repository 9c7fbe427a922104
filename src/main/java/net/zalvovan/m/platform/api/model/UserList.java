/*
 * Wraps the users parsed from a JSON array; a null array gives an empty list.
 */
package net.zalvovan.m.platform.api.model;

import java.util.List;

import org.json.JSONArray;

public class UserList {
	private final List<User> users;

	public UserList(JSONArray array) {
		users = User.list(array);
	}

	public List<User> getUsers() {
		return users;
	}

	@Override
	public String toString() {
		return "UserList" + users;
	}
}
