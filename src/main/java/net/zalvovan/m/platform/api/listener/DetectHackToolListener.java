/*
 * Callback with the scan result and the first match's path or process name, which is null when
 * nothing was found.
 */
package net.zalvovan.m.platform.api.listener;

import net.zalvovan.m.platform.api.Result;

public interface DetectHackToolListener {
	void onDetected(Result result, String hackToolPath);
}
