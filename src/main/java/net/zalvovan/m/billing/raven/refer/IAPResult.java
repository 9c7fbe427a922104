/*
 * Carries the result code and message of one billing call. IAPResponse pairs common codes with
 * default messages, and isSuccess checks the code against OK.
 */
package net.zalvovan.m.billing.raven.refer;

/**
 * The result of a billing call: a code of the Result table (OK = 0) and a message.
 */
public class IAPResult implements Result {
	/**
	 * INITIALIZE_FAIL reuses the INVALID_STATE code, so only its message tells it apart.
	 */
	public enum IAPResponse {
		RESPONSE_OK(OK, "Success"),
		INITIALIZE_FAIL(INVALID_STATE, "Failed to initialize the store");

		private final int response;
		private final String message;

		IAPResponse(int response, String message) {
			this.response = response;
			this.message = message;
		}

		public int getResponse() {
			return response;
		}

		public String getMessage() {
			return message;
		}
	}

	private final int response;
	private final String message;

	public IAPResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public IAPResult(IAPResponse response) {
		this(response.getResponse(), response.getMessage());
	}

	/**
	 * Only code 0 counts as success, whatever the message.
	 */
	@Override
	public boolean isSuccess() {
		return response == OK;
	}

	@Override
	public int getResponse() {
		return response;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
