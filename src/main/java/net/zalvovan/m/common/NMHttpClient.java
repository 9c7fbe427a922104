package net.zalvovan.m.common;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The SDK's HTTP client: the default client with the SDK's own construction point.
 */
public class NMHttpClient extends DefaultHttpClient {
	/**
	 * Adds no settings of its own. The connectors build a new one for each request.
	 */
	public NMHttpClient() {
		super();
	}
}
