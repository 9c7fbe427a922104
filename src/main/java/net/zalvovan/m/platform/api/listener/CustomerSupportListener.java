/*
 * Callback with the result once a customer support screen ends or is refused.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface CustomerSupportListener {
	void onCompleted(Result result);
}
