/*
 * Callback that receives a response code and the response text.
 */
package net.zalvovan.m.community.impl.network;

public interface DukeCallback {
	void onReceive(int code, String data);
}
