/*
 * Runs one HTTP request per start call on the supplied thread pool through a connector built from
 * the environment and cipher option, then hands the status code and body text to the callback.
 * Headers and cookies added beforehand are stored in that one connector, which every start call on
 * this object uses. The map overload reads the body as UTF-8. The string overload also inflates
 * bodies whose Content-Encoding mentions "deflate". Client-protocol and I/O failures report code
 * 5377 with a null body; with logging on, the URL, the body and stack traces go to standard
 * output.
 */
package net.zalvovan.m.community.impl.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.crypto.CipherOption;
import net.zalvovan.m.crypto.CryptoUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

public class DukeThread
{
	private NetworkConnector connector;
	private DukeCallback callback;
	private ThreadPoolExecutor threadPool;
	private boolean isLogging;
	
	// 외부에서 서버 url, 메소드 등을 지정해서 통신객체를 생성할 수 있도록 한다.
	public DukeThread(NetworkEnvironment environment, ThreadPoolExecutor threadPool, 
			DukeCallback callback, boolean isLogging, CipherOption option)
	{
		connector = new NetworkConnector(environment);
		// The cipher option is set here, before any start call can run a request.
		connector.setCipherOption(option);
		
		this.threadPool = threadPool;
		this.callback = callback;
		this.isLogging = isLogging;
	}
	
	public void addHeader(String key, String value)
	{
		if(key == null || value == null)
			return;
		
		connector.addHeader(key, value);
	}
	
	/**
	 * Joins every value with a trailing "; " and stores the result under key as a single header.
	 * For example, ["a=1","b=2"] gives "a=1; b=2; ", and an empty list gives "".
	 */
	public void addCookie(String key, List<String> value)
	{
		if(key == null || value == null)
			return;
		
		String temp = "";
		for(String v : value) {
			temp += v.concat("; ");
		}
		connector.addHeader(key, temp);
	}
	
	public void start()
	{
		// The cast picks the map overload, since a bare null would match both the Map and the
		// String overloads.
		start((Map<String, String>) null);
	}
	
	public void start(final Map<String, String> params) 
	{
		// Returns at once, and the callback later runs on a pool thread rather than on the
		// caller's thread.
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = connector.execute(params);
					
					HttpEntity responseEntity = response.getEntity();
					int errorCode = response.getStatusLine().getStatusCode();
					
					String responseData = EntityUtils.toString(responseEntity, "utf-8");
					if(isLogging)
					{
						System.out.println("------------- duke ---------------");
						System.out.println(connector.getUrl());
						System.out.println(responseData);						
					}

					// Any status, including error statuses, is passed through as received; only
					// thrown exceptions lead to 5377.
					callback.onReceive(errorCode, responseData);
				} catch (ClientProtocolException e) { 
					if(isLogging) e.printStackTrace();
					// A failure before a response exists gets the fixed code 5377 and no body.
					callback.onReceive(5377, null);
				} catch (IOException e) {
					if(isLogging) e.printStackTrace();
					callback.onReceive(5377, null);
				}
			}
		});
	}
	
	public void start(final String encodedData) 
	{
		threadPool.execute(new Runnable() 
		{
			@Override
			public void run() {
				try {
					HttpResponse response = connector.execute(encodedData);
					boolean isCompressed = false;

					// getHeaders yields an empty array when the header is absent, which sends
					// control to the plain UTF-8 branch below.
					Header[] contentEncording = response.getHeaders("Content-Encoding");
					String responseData = null;
					int errorCode = response.getStatusLine().getStatusCode();
					
					// With any Content-Encoding header present but none containing "deflate",
					// the body is read as it came.
					if (contentEncording.length > 0) {
						 // 압축 되었는지 검사
						for (int i = 0; i < contentEncording.length; i++) {
							// Substring match, so any header value containing "deflate" anywhere
							// counts as compressed.
							if (contentEncording[i].getValue().contains("deflate")) {
								isCompressed = true;
								break;
							}
						}
						
						if (isCompressed) {
							// 받은 데이터를 압축 해제한다.
							BufferedInputStream bin = new BufferedInputStream(response.getEntity().getContent());
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							
							// Copies the raw compressed bytes 1024 at a time until end of stream,
							// so decompress receives the whole body at once.
							byte[] buf = new byte[1024];
							int len;
							while ( (len = bin.read(buf)) != -1) {
								bout.write(buf, 0, len);
							}
							bout.flush();

							responseData = CryptoUtil.decompress(bout.toByteArray());
						} else {
							responseData = EntityUtils.toString(response.getEntity(), "utf-8");
						}
						if(isLogging)
						{
							System.out.println("------------- duke ---------------");
							System.out.println(connector.getUrl());
							System.out.println(responseData);						
						}
					}
					else {
						responseData = EntityUtils.toString(response.getEntity(), "utf-8");
						if(isLogging)
						{
							System.out.println("------------- duke ---------------");
							System.out.println(connector.getUrl());
							System.out.println(responseData);						
						}
					}
					
					callback.onReceive(errorCode, responseData);
				} catch (ClientProtocolException e) { 
					if(isLogging) e.printStackTrace();
					callback.onReceive(5377, null);
				} catch (IOException e) {
					if(isLogging) e.printStackTrace();
					callback.onReceive(5377, null);
				}
			}
		});
	}
}
