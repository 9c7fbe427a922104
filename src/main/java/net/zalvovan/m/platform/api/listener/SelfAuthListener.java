/*
 * Callback with the result of the mobile self-authentication request.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface SelfAuthListener {
	void onSelfAuthed(Result result);
}
