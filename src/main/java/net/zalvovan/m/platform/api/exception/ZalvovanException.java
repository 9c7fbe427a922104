/*
 * Checked exception of the SDK that carries only a message.
 */
package net.zalvovan.m.platform.api.exception;

public class ZalvovanException extends Exception {
	public ZalvovanException(String message) {
		super(message);
	}
}
