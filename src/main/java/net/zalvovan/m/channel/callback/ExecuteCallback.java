package net.zalvovan.m.channel.callback;

import org.json.JSONObject;

/**
 * A channel call's answer: JSON with "response" (0 = success) and "message".
 */
public interface ExecuteCallback {
	/**
	 * Success and failure arrive the same way; only the "response" field tells them apart.
	 */
	void onCompleted(JSONObject result);
}
