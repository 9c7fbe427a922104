/*
 * Callback for a list of users, such as search or invite results; the list is null on failure.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.model.UserList;

public interface UserListListener {
	void onReceiveUserList(Result result, UserList userList);
}
