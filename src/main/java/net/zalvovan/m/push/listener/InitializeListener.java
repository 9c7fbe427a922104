/*
 * Single-method callback taking only the Result of an initialize call.
 */
package net.zalvovan.m.push.listener;

import net.zalvovan.m.platform.api.Result;

public interface InitializeListener {
	void onInitialize(Result result);
}
