/*
 * Callback for the access call: the result, and the account's nickname, which is null when the
 * server sends none.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface AccessListener {
	void onAccess(Result result, String nickName);
}
