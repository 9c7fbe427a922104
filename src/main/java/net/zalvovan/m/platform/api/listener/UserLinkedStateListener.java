/*
 * Callback with what the account is linked to; the state is null when the call fails.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.model.UserLinkedState;

public interface UserLinkedStateListener {
	void onCompleted(Result result, UserLinkedState userLinkedState);
}
