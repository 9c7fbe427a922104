/*
 * Receives the outcome of MarblePop.create: OK, or the failure's code and message.
 */
package net.zalvovan.m.marblepop;

import net.zalvovan.m.platform.api.Result;

public interface MarblePopCreateListener {
	void onCreate(Result result);
}
