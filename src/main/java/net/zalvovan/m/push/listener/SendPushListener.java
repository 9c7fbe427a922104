/*
 * Single-method callback taking only the Result of a send call.
 */
package net.zalvovan.m.push.listener;

import net.zalvovan.m.platform.api.Result;

public interface SendPushListener {
	void onSend(Result result);
}
