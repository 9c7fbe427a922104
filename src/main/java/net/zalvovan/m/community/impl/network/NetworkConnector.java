/*
 * Posts an already prepared string body to the community server address held by a
 * NetworkEnvironment. The constructor uses the base connector's default method and encoding when
 * the environment leaves them null. execute gets a POST from the base class and sets the body in
 * that encoding. It then sends the request with a new client whose connect and read timeouts both
 * come from Session.
 */
package net.zalvovan.m.community.impl.network;

import java.io.IOException;

import net.zalvovan.m.Session;
import net.zalvovan.m.billing.raven.network.crypto.CipherOption;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.common.NMHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * The community server's connector: the environment's address, and an already encoded body as a string.
 */
public class NetworkConnector extends HttpConnector {
	private CipherOption cipherOption;

	public NetworkConnector(NetworkEnvironment environment) {
		super(environment.url, environment.method == null ? METHOD_DEFAULT : environment.method,
				environment.encoding == null ? ENCODING_DEFAULT : environment.encoding);
	}

	public void setCipherOption(CipherOption option) {
		cipherOption = option;
	}

	public HttpResponse execute(String data) throws IOException {
		HttpPost post = makeHttpPostRequest(null);
		// A null body is sent as an empty entity rather than failing.
		post.setEntity(new StringEntity(data == null ? "" : data, encoding));
		DefaultHttpClient httpClient = new NMHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Session.getHttpTimeout());
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), Session.getHttpTimeout());
		return httpClient.execute(post);
	}
}
