/*
 * Callback with the sign-up result and the new user key, which is null on failure.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface SignUpListener {
	void onSignUp(Result result, String userKey);
}
