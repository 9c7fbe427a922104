/*
 * Callback for a customer-support request: the result and the parsed JSON response.
 */
package net.zalvovan.m.customersupport.impl;

import net.zalvovan.m.platform.api.Result;

import org.json.JSONObject;

interface NetworkListener {
	void onCompleted(Result result, JSONObject response);
}
