/*
 * Extends HttpConnector so that a request made through any of its four constructors carries a
 * version header set to Common.VERSION and a module header of "common". The NetworkEnvironment
 * constructor also copies the URL, method, encoding and both timeouts before adding these headers.
 */
package net.zalvovan.m.gmc2.network;

import net.zalvovan.m.common.Common;
import net.zalvovan.m.common.HttpConnector;

import org.apache.http.client.methods.HttpUriRequest;

public class NetworkConnector extends HttpConnector {
	protected HttpUriRequest request = null;
	
	public NetworkConnector(String urlString) {
		super(urlString);
		addHeader("version", Common.VERSION);
		addHeader("module", "common");
	}
	
	public NetworkConnector(String urlString, String method) {
		super(urlString, method);
		addHeader("version", Common.VERSION);
		addHeader("module", "common");
	}
	
	public NetworkConnector(String urlString, String method, String encoding) {
		super(urlString, method, encoding);
		addHeader("version", Common.VERSION);
		addHeader("module", "common");
	}
	
	public NetworkConnector(NetworkEnvironment environment) {
		super(environment.url, environment.method, environment.encoding);
		this.setSoTimeout(environment.soTimeout);
		this.setconnectionTimeout(environment.connectionTimeout);
		addHeader("version", Common.VERSION);
		addHeader("module", "common");
	}
}
