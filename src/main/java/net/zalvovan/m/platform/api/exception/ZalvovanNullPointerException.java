/*
 * An exception type of this package that only hands its message to ZalvovanException's
 * constructor.
 */
package net.zalvovan.m.platform.api.exception;

public class ZalvovanNullPointerException extends ZalvovanException {
	public ZalvovanNullPointerException(String message) {
		super(message);
	}
}
