/*
 * Callback with the result of creating a popup, including a not-supported refusal.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface CreatePopupListener {
	void onCreate(Result result);
}
