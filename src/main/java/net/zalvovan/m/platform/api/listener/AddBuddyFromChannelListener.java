/*
 * Callback that receives only the result of adding channel friends who have accounts as buddies.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface AddBuddyFromChannelListener {
	void onReceive(Result result);
}
