/*
 * Callback for a channel call: one JSON object that carries the response code and the message.
 */
package net.zalvovan.m.platform.api.listener;


import org.json.JSONObject;

public interface ExecuteListener {
	void onCompleted(JSONObject result);
}
