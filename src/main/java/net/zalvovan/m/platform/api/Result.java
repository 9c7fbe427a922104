package net.zalvovan.m.platform.api;

/**
 * The result of a platform call: a domain, a response code from the shared code table (0 = OK) and a message.
 */
public class Result implements net.zalvovan.m.billing.raven.refer.Result {
	public static final int NOT_AUTHENTICATED = 0x00010004;
	public static final int ACCOUNT_SIGNIN = 0x00018001;
	public static final int NO_ACCOUNTS = 0x00018002;
	public static final int DEVICE_SIGNIN = 0x00018003;

	private final String domain;
	private final int response;
	private final String message;

	public Result(String domain, int response, String message) {
		this.domain = domain;
		this.response = response;
		this.message = message;
	}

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

	@Override
	public String toString() {
		return "Result{domain=" + domain + ", response=" + response + ", message=" + message + "}";
	}
}
