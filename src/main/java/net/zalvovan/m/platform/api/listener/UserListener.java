/*
 * Callback for the user record read from the account server, which is null on failure.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.model.User;

public interface UserListener {
	void onReceiveUser(Result result, User user);
}
