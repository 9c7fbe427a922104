/*
 * Callback with the sign-in result and the user key, which is null on failure.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface SignInListener {
	void onSignIn(Result result, String userKey);
}
