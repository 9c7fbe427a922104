/*
 * Callback answered once setup has either succeeded or failed.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface InitializeListener {
	void onInitialized(Result result);
}
