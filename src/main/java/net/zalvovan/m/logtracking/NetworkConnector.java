/*
 * Posts form parameters to the game-log host with the request body gzip-compressed.
 */
package net.zalvovan.m.logtracking;

import java.io.IOException;
import java.util.Map;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.common.NMHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Connector of the game-log host: posts the form gzipped and records no latency log of its own.
 */
public class NetworkConnector extends HttpConnector {

	public NetworkConnector(String url, String method, String encoding) {
		super(url, method, encoding);
	}

	public HttpResponse executeByGzip(Map<String, String> params) throws IOException {
		HttpPost post = makeHttpPostRequest(params);
		// The base class builds the form entity, which is then wrapped so the same body goes out
		// gzipped, with a gzip content encoding.
		post.setEntity(new GzipCompressingEntity(post.getEntity()));
		DefaultHttpClient httpClient = new NMHttpClient();
		HttpParams httpParams = httpClient.getParams();
		// Connect and read timeouts both come from Session and are set on a new client for each
		// call.
		HttpConnectionParams.setConnectionTimeout(httpParams, Session.getHttpTimeout());
		HttpConnectionParams.setSoTimeout(httpParams, Session.getHttpTimeout());
		return httpClient.execute(post);
	}
}
