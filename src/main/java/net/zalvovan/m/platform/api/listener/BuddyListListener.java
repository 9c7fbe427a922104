/*
 * Callback for the account's buddy list; the list is null whenever the result is not a success.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.model.BuddyList;

public interface BuddyListListener {
	void onReceiveBuddyList(Result result, BuddyList buddyList);
}
