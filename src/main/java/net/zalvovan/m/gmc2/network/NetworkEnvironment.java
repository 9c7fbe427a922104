package net.zalvovan.m.gmc2.network;

/**
 * The settings a NetworkConnector is built from.
 */
public class NetworkEnvironment {
	/**
	 * Package-private, so only code in this package can set these.
	 */
	String url;
	String method;
	String encoding;
	int soTimeout;
	int connectionTimeout;
}
