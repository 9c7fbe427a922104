package net.zalvovan.m.platform.api;

/**
 * The result of a platform call: a domain, a response code from the shared code table (0 = OK) and a message.
 */
public class Result extends net.zalvovan.m.billing.raven.refer.IAPResult {
	public static final int NOT_AUTHENTICATED = 0x00010004;
	public static final int ACCOUNT_SIGNIN = 0x00018001;
	public static final int NO_ACCOUNTS = 0x00018002;
	public static final int DEVICE_SIGNIN = 0x00018003;

	private final String domain;

	/**
	 * A response of 0 means OK. The domain is used only in toString.
	 */
	public Result(String domain, int response, String message) {
		super(response, message);
		this.domain = domain;
	}

	@Override
	public String toString() {
		return "Result{domain=" + domain + ", response=" + getResponse() + ", message=" + getMessage() + "}";
	}
}
