/*
 * Single-method callback taking a Result, registration id, user key and push-allow state.
 */
package net.zalvovan.m.push.listener;

import net.zalvovan.m.platform.api.Result;

public interface GetRegistedDataListener {
	void onGetRegistedData(Result result, String registrationId, String userKey, boolean isPushAllow);
}
