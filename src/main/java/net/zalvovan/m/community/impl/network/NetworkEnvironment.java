package net.zalvovan.m.community.impl.network;

/**
 * The settings a community NetworkConnector is built from.
 */
public class NetworkEnvironment {
	/**
	 * Required. method and encoding may be null to use the defaults.
	 */
	public String url;
	public String method;
	public String encoding;
}
