/*
 * Sends HTTP requests with the Apache HttpClient API, built from a settable URL, method name,
 * encoding and a multi-valued header map that starts with country, locale and platform headers,
 * and records how long each request took. The blocking execute overloads build the request on the
 * calling thread and return either a handler's String or the raw HttpResponse, letting I/O
 * exceptions propagate. The Context-taking overloads submit the work to Session's thread pool and
 * report through HttpCallback, mapping 2xx to 0 and network failures to fixed integer codes. Each
 * request is timed with System.nanoTime(); the resulting latency record is sent at once through
 * NMLog when Session.getSessionStatus() is 2 or more, after first flushing any records buffered as
 * a JSON array in SharedPreferences, and otherwise appended to that buffer. Every call applies
 * Session.getHttpTimeout() to a new NMHttpClient for both connect and socket timeouts.
 */
package net.zalvovan.m.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.Session;
import net.zalvovan.m.log.NMLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint flags SimpleDateFormat built without a Locale; the latency records format their timestamps
 * with the "yyyy-MM-dd HH:mm:ss" pattern and the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class HttpConnector {

	/**
	 * Used only when a constructor is not given a method; the method string is compared
	 * case-sensitively, so "post" falls through to the GET default in every builder.
	 */
	public static final String METHOD_DEFAULT = "POST";
	public static final String ENCODING_DEFAULT = "UTF-8";
	public static final int CONNECTION_TIMEOUT_DEFAULT = 10000;
	public static final int SO_TIMEOUT_DEFAULT = 10000;
	
	/**
	 * SharedPreferences key under which buffered latency records are kept as one JSON array
	 * string; also the Log tag for the "save log" message.
	 */
	private static final String GAME_LOG = "gameLog";
	/**
	 * Name of the private SharedPreferences file holding the buffered latency records.
	 */
	private final static String PREF_GAME_LOG = "PREF_GAME_LOG";
	
	protected String url;
	protected String method;
	protected String encoding;
	protected int soTimeout;
	protected int connectionTimeout;
	/**
	 * Maps a header name to all of its values; every value becomes a separate header on the
	 * request, in list order, when the map is copied onto a request.
	 */
	protected Map<String, List<String>> headers;
	/**
	 * Reassigned by every blocking execute call; the callback calls build their own.
	 */
	protected HttpUriRequest request = null;

	/**
	 * Constructor
	 * @param  url
	 */
	public HttpConnector(String url) {
		
		this.url = url;
		this.method = METHOD_DEFAULT;
		this.encoding = ENCODING_DEFAULT;
		this.soTimeout = SO_TIMEOUT_DEFAULT;
		this.connectionTimeout = CONNECTION_TIMEOUT_DEFAULT;
		this.headers = new HashMap<String, List<String>>();
		
		// add default header
		String countryCode = Session.getCountryCode();
		// The country header is added only when Session has a code, while locale and platform are
		// always present, so a new connector carries two or three headers before any caller adds
		// more.
		if (countryCode != null) {
			addHeader("countryCode", countryCode);
		}
		addHeader("locale", Locale.getDefault().toString());
		addHeader("platform", "android");
	}

	/**
	 * Constructor
	 * @param  url
	 * @param  method ( GET, POST )
	 */
	public HttpConnector(String url, String method) {

		this.url = url;
		this.method = method;
		this.encoding = ENCODING_DEFAULT;
		this.soTimeout = SO_TIMEOUT_DEFAULT;
		this.connectionTimeout = CONNECTION_TIMEOUT_DEFAULT;
		this.headers = new HashMap<String, List<String>>();
		
		// add default header
		String countryCode = Session.getCountryCode();
		if (countryCode != null) {
			addHeader("countryCode", countryCode);
		}
		addHeader("locale", Locale.getDefault().toString());
		addHeader("platform", "android");
	}

	/**
	 * Constructor
	 * @param  url
	 * @param  method ( GET, POST )
	 * @param  encoding ( UTF-8, EUC-KR, etc )
	 */
	public HttpConnector(String url, String method, String encoding) {

		this.url = url;
		this.method = method;
		this.encoding = encoding;
		this.soTimeout = SO_TIMEOUT_DEFAULT;
		this.connectionTimeout = CONNECTION_TIMEOUT_DEFAULT;
		this.headers = new HashMap<String, List<String>>();
		
		// add default header
		String countryCode = Session.getCountryCode();
		if (countryCode != null) {
			addHeader("countryCode", countryCode);
		}
		addHeader("locale", Locale.getDefault().toString());
		addHeader("platform", "android");
	}

	/**
	 * Set a url
	 * @param  url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Get a url
	 * @return String
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * Set a method
	 * @param  method ( GET, POST )
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Get a method
	 * @return String ( POST, GET)
	 */
	public String getMethod() {
		return this.method;
	}

	/**
	 * Set a url encoding
	 * @param  encoding ( UTF-8, EUC-KR, etc )
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Get a encoding
	 * @return String
	 */
	public String getEncoding() {
		return this.encoding;
	}

	/**
	 * Set a socket timeout
	 * @param  socket timeout
	 */
	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	/**
	 * Get a socket timeout
	 * @return int
	 */
	public int getSoTimeout() {
		return this.soTimeout;
	}

	/**
	 * Set a connection timeout
	 * @param  connection timeout
	 */
	public void setconnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Get a connection timeout
	 * @return int
	 */
	public int getconnectionTimeout() {
		return this.connectionTimeout;
	}
	
	/**
	 * Add a header
	 * @param key
	 * @param value
	 */
	public void addHeader(String name, String value) {
		// Appends rather than replaces: calling addHeader("locale", "en") on a fresh connector
		// leaves two locale values, and both are sent as separate headers.
		List<String> vals = headers.get(name);
		
		if (vals == null) {
			vals = new ArrayList<String>();
		}
		
		vals.add(value);
		// The put is needed when the list was just created; for an existing list it re-stores the
		// same object.
		headers.put(name, vals);
	}
	
	/**
	 * Add a cookie
	 * @param cookie list
	 */
	public void addCookie(List<String> cookies) {
		// A null list adds nothing. Otherwise every cookie is followed by "; " in one Cookie
		// value, so ["a=1", "b=2"] becomes "a=1; b=2; ", and an empty list adds a Cookie header
		// with an empty value.
		if (cookies != null) {
			StringBuilder value = new StringBuilder();
			
			for (String cookie : cookies) {
				value.append(cookie.concat("; "));
			}
			
			addHeader("Cookie", value.toString());
		}
	}
	
	/**
	 * Remove a header
	 * @param key
	 */
	public void removeHeaders(String name) {
		// Drops every value under that name, including the default headers set by the
		// constructors.
		headers.remove(name);
	}
	
	/**
	 * Get headers
	 * @param key
	 * @return value   value list
	 */
	public String[] getHeaders(String name) {
		// Returns a new array, so changing it does not alter the stored header list.
		List<String> list = headers.get(name);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Execute http connection
	 * @param  params (k,v)
	 * @param  responseHandler
	 * @return String 
	 */
	public String execute(
			Map<String, String> params, 
			ResponseHandler<String> responseHandler) 
					throws ClientProtocolException, IOException {
		
		// Form-style request: POST sends params as a url-encoded body in the connector's encoding,
		// GET and unknown methods put them in the query string, PUT and DELETE send them as a form
		// body, and HEAD, OPTIONS and TRACE send no params at all.
		String responseData = null;
		DefaultHttpClient httpClient = 
				new NMHttpClient();
		HttpParams tmpParams = httpClient.getParams();
		
		// The same value is used for both connect and socket timeouts; the connector's own timeout
		// fields are not read here.
		int settingTimeOut = Session.getHttpTimeout();

		HttpConnectionParams.setConnectionTimeout(tmpParams, settingTimeOut);
		HttpConnectionParams.setSoTimeout(tmpParams, settingTimeOut);
		
		if (method.equals("POST")) {
			request = makeHttpPostRequest(params);
		}
		else if (method.equals("GET")) {
			request = makeHttpGetRequest(params);
		}
		else if (method.equals("PUT")) {
			request = new HttpPut(url);
			UrlEncodedFormEntity entity =
					new UrlEncodedFormEntity(makeEntity(params), encoding);
			((HttpPut) request).setEntity(entity);
		}
		else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody(url);
			UrlEncodedFormEntity entity =
					new UrlEncodedFormEntity(makeEntity(params), encoding);
			((HttpDeleteWithBody) request).setEntity(entity);
		}
		else if (method.equals("HEAD")) {
			request = new HttpHead(url);
		}
		else if (method.equals("OPTIONS")) {
			request = new HttpOptions(url);
		}
		else if (method.equals("TRACE")) {
			request = new HttpTrace(url);
		}
		else {		// default
			// This fallback also yields an HttpGet, so the header loop below skips it just as it
			// skips the GET branch.
			request = makeHttpGetRequest(params);
		}
		
		// POST requests and the GET builder's requests already carry the headers
		if (!method.equals("POST") && !(request instanceof HttpGet)) {
			Set<String> keys = headers.keySet();
			
			for (String name : keys) {
				List<String> vals = headers.get(name);
				
				for (String val : vals) {
					request.addHeader(name, val);
				}
			}
		}
		
		// startHttpRequest returns 0 when no application context exists, and endHttpRequest then
		// records nothing.
		long startTime = startHttpRequest(Session.getApplicationContext());
		// If execute or the handler throws, the exception leaves this method before any latency
		// record is written.
		responseData = httpClient.execute(request, responseHandler);
		long endTime = System.nanoTime();
		
		String logUrl = Session.getConstants("netmarbles", "game_log_url");
		// Requests whose domain appears in the configured game-log URL write no latency record, so
		// posting the latency logs does not generate more of them. The url null test comes first
		// because getDomain dereferences url.
		if (logUrl == null || url == null || !logUrl.contains(getDomain())) {
			endHttpRequest(Session.getApplicationContext(), startTime, endTime, false);
		}
		return responseData;
	}

	/**
	 * Execute http connection
	 * @param  params (k,v)
	 * @return HttpResponse
	 */
	public HttpResponse execute(Map<String, String> params) 
			throws ClientProtocolException, IOException {
		
		// Same request building and latency rule as the handler overload, but the HttpResponse is
		// returned with its entity unread, so reading or consuming the body is left to the caller.
		HttpResponse response = null;
		
		DefaultHttpClient httpClient = 
				new NMHttpClient();
		HttpParams httpParams = httpClient.getParams();
		
		int settingTimeOut = Session.getHttpTimeout();

		HttpConnectionParams.setConnectionTimeout(httpParams, settingTimeOut);
		HttpConnectionParams.setSoTimeout(httpParams, settingTimeOut);
		
		if (method.equals("POST")) {
			request = makeHttpPostRequest(params);
		}
		else if (method.equals("GET")) {
			request = makeHttpGetRequest(params);
		}
		else if (method.equals("PUT")) {
			request = new HttpPut(url);
			UrlEncodedFormEntity entity =
					new UrlEncodedFormEntity(makeEntity(params), encoding);
			((HttpPut) request).setEntity(entity);
		}
		else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody(url);
			UrlEncodedFormEntity entity =
					new UrlEncodedFormEntity(makeEntity(params), encoding);
			((HttpDeleteWithBody) request).setEntity(entity);
		}
		else if (method.equals("HEAD")) {
			request = new HttpHead(url);
		}
		else if (method.equals("OPTIONS")) {
			request = new HttpOptions(url);
		}
		else if (method.equals("TRACE")) {
			request = new HttpTrace(url);
		}
		else {		// default
			request = makeHttpGetRequest(params);
		}
		
		// POST requests and the GET builder's requests already carry the headers
		if (!method.equals("POST") && !(request instanceof HttpGet)) {
			Set<String> keys = headers.keySet();
			
			for (String name : keys) {
				List<String> vals = headers.get(name);
				
				for (String val : vals) {
					request.addHeader(name, val);
				}
			}
		}
		
		long startTime = startHttpRequest(Session.getApplicationContext());
		response = httpClient.execute(request);
		long endTime = System.nanoTime();
		
		String logUrl = Session.getConstants("netmarbles", "game_log_url");
		if (logUrl == null || url == null || !logUrl.contains(getDomain())) {
			endHttpRequest(Session.getApplicationContext(), startTime, endTime, false);
		}
		return response;
	}

	/**
	 * Execute http connection
	 * @param  params
	 * @param  responseHandler
	 * @return String
	 */
	public String execute(JSONObject params, ResponseHandler<String> responseHandler) 
			throws ClientProtocolException, IOException {
		
		// JSON request: the body is params.toString() encoded as UTF-8 regardless of the encoding
		// field, attached for POST, PUT and DELETE only; GET, HEAD, OPTIONS, TRACE and unknown
		// methods send neither body nor query string.
		String responseData = null;
		DefaultHttpClient httpClient = 
				new NMHttpClient();
		HttpParams tmpParams = httpClient.getParams();
		
		int settingTimeOut = Session.getHttpTimeout();

		HttpConnectionParams.setConnectionTimeout(tmpParams, settingTimeOut);
		HttpConnectionParams.setSoTimeout(tmpParams, settingTimeOut);

		StringEntity entity = new StringEntity(params.toString(), "utf-8");

		if (method.equals("POST")) {
			request = new HttpPost(url);
			((HttpPost) request).setEntity(entity);
		}
		else if (method.equals("GET")) {
			request = new HttpGet(url);
		}
		else if (method.equals("PUT")) {
			request = new HttpPut(url);
			((HttpPut) request).setEntity(entity);
		}
		else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody(url);
			((HttpDeleteWithBody) request).setEntity(entity);
		}
		else if (method.equals("HEAD")) {
			request = new HttpHead(url);
		}
		else if (method.equals("OPTIONS")) {
			request = new HttpOptions(url);
		}
		else if (method.equals("TRACE")) {
			request = new HttpTrace(url);
		}
		else {		// default
			request = new HttpGet(url);
		}
		
		// Unlike the form overloads, no builder here copies headers, so every branch gets the
		// header map at this point.
		Set<String> keys = headers.keySet();
		
		for (String name : keys) {
			List<String> vals = headers.get(name);
			
			for (String val : vals) {
				request.addHeader(name, val);
			}
		}
	
		// setHeader replaces any Content-type header already copied from the map, so the JSON
		// content type is always sent.
		request.setHeader("Content-type", "application/json");

		long startTime = startHttpRequest(Session.getApplicationContext());
		responseData = httpClient.execute(request, responseHandler);
		long endTime = System.nanoTime();
		
		String logUrl = Session.getConstants("netmarbles", "game_log_url");
		if (logUrl == null || url == null || !logUrl.contains(getDomain())) {
			endHttpRequest(Session.getApplicationContext(), startTime, endTime, false);
		}
		return responseData;
	}

	/**
	 * Execute http connection
	 * @param  params
	 * @return HttpResponse
	 */
	public HttpResponse execute(JSONObject params) 
			throws ClientProtocolException, IOException {
		
		// Builds the request exactly as the JSON handler overload does and returns the unread
		// HttpResponse.
		HttpResponse response = null;
		DefaultHttpClient httpClient = 
				new NMHttpClient();
		HttpParams tmpParams = httpClient.getParams();
		
		int settingTimeOut = Session.getHttpTimeout();

		HttpConnectionParams.setConnectionTimeout(tmpParams, settingTimeOut);
		HttpConnectionParams.setSoTimeout(tmpParams, settingTimeOut);

		StringEntity entity = new StringEntity(params.toString(), "utf-8");

		if (method.equals("POST")) {
			request = new HttpPost(url);
			((HttpPost) request).setEntity(entity);
		}
		else if (method.equals("GET")) {
			request = new HttpGet(url);
		}
		else if (method.equals("PUT")) {
			request = new HttpPut(url);
			((HttpPut) request).setEntity(entity);
		}
		else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody(url);
			((HttpDeleteWithBody) request).setEntity(entity);
		}
		else if (method.equals("HEAD")) {
			request = new HttpHead(url);
		}
		else if (method.equals("OPTIONS")) {
			request = new HttpOptions(url);
		}
		else if (method.equals("TRACE")) {
			request = new HttpTrace(url);
		}
		else {		// default
			request = new HttpGet(url);
		}
		
		Set<String> keys = headers.keySet();
		
		for (String name : keys) {
			List<String> vals = headers.get(name);
			
			for (String val : vals) {
				request.addHeader(name, val);
			}
		}
	
		request.setHeader("Content-type", "application/json");

		long startTime = startHttpRequest(Session.getApplicationContext());
		response = httpClient.execute(request);
		long endTime = System.nanoTime();
		
		// Unlike the other blocking overloads, this one writes the latency record without checking
		// the game-log URL domain.
		endHttpRequest(Session.getApplicationContext(), startTime, endTime, false);
		return response;
	}

	/**
	 * Make a http-post request
	 * @param  params
	 * @return HttpPost
	 */
	protected HttpPost makeHttpPostRequest(Map<String, String> params) 
			throws UnsupportedEncodingException {
		
		// Copies every header value, then form-encodes params in the connector's encoding; a null
		// params map gives an empty body because makeEntity returns an empty list.
		HttpPost httpRequest = new HttpPost(url);
		
		Set<String> keys = headers.keySet();
		
		for (String name : keys) {
			List<String> vals = headers.get(name);
			
			for (String val : vals) {
				httpRequest.addHeader(name, val);
			}
		}
		
		UrlEncodedFormEntity entity =
				new UrlEncodedFormEntity(makeEntity(params), encoding);
		
		httpRequest.setEntity(entity);
		
		return httpRequest;
	}

	/**
	 * Make a http-get request
	 * @param  params
	 * @return HttpGet
	 */
	protected HttpGet makeHttpGetRequest(Map<String, String> params) 
			throws MalformedURLException {
		
		String mUrl = appendQueryToUrl(makeEntity(params));
		
		HttpGet httpRequest = new HttpGet(mUrl);
		
		Set<String> keys = headers.keySet();
		
		for (String name : keys) {
			List<String> vals = headers.get(name);
			
			for (String val : vals) {
				httpRequest.addHeader(name, val);
			}
		}
		
		return httpRequest;
	}

	/**
	 * Make a entity
	 * @param  params (k,v)
	 * @return List<BasicNameValuePair> NameValuePair list
	 */
	protected List<BasicNameValuePair> makeEntity(Map<String, String> params) {

		// Null params give an empty list; pair order follows the map's key iteration order, so a
		// HashMap gives no fixed parameter order.
		List<BasicNameValuePair> entity = 
				new ArrayList<BasicNameValuePair>();
		
		if (params != null) {
			Set<String> keys = params.keySet();
			
			for (String name : keys) {
				entity.add(new BasicNameValuePair(name, params.get(name)));
			}
		}
		
		return entity;
	}

	/**
	 * Http callback.
	 */
	public interface HttpCallback {
		/**
		 * result is 0 for any 2xx status, the HTTP status code for other responses, or one of the
		 * fixed codes 65539, 69633 or 69634 with data null when the request fails before a
		 * response is read.
		 */
		void onReceive(int result, String data);
	}
	
	/**
	 * The request still runs on a pool thread; only the caller's callback is posted to the
	 * activity's UI thread. If the session status is -1 the work is never submitted and the
	 * callback is never called.
	 */
	public void executeUIThread(final Activity activity, Map<String, String> params, final HttpCallback callback) {
		HttpCallback myCallback = new HttpCallback() {
			@Override
			public void onReceive(final int result, final String data) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onReceive(result, data);
					}
				});
			}
		};
		execute(activity, params, myCallback);
	}
	
	/**
	 * JSON-body variant of the wrapper above, with the same threading and the same silence when
	 * the session status is -1.
	 */
	public void executeUIThread(final Activity activity, JSONObject params, final HttpCallback callback) {
		HttpCallback myCallback = new HttpCallback() {
			@Override
			public void onReceive(final int result, final String data) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onReceive(result, data);
					}
				});
			}
		};
		execute(activity, params, myCallback);
	}
	
	/**
	 * Raw-string-body variant of the wrapper above, dispatching to the String execute overload.
	 */
	public void executeUIThread(final Activity activity, String params, final HttpCallback callback) {
		HttpCallback myCallback = new HttpCallback() {
			@Override
			public void onReceive(final int result, final String data) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onReceive(result, data);
					}
				});
			}
		};
		execute(activity, params, myCallback);
	}

	/**
	 * Reads the sampling percentage from the response, e.g. {"latency_send_log_percent": 30} gives
	 * 30; an empty body, a body that is not a JSON object, or a missing field all leave 100. The
	 * long is cast to int.
	 */
	private int getLatencyLogPercent(String responseData) {
		int percent = 100;
		if (!TextUtils.isEmpty(responseData)) {
			try {
				percent = (int)new JSONObject(responseData).optLong("latency_send_log_percent", 100);
			} catch (JSONException e) {
				//Do nothihng
			}
		}
		return percent;
	}
	/**
	 * Session's country code wins when non-empty; only otherwise is the response parsed, and the
	 * contains check skips parsing bodies without the key. A JSON body lacking the key yields "",
	 * while a parse failure keeps Session's value, which may be null or "".
	 */
	private String getGeoLocation(String responseData) {
		String geoLocation = Session.getCountryCode();
		if (TextUtils.isEmpty(geoLocation)) {
			if (!TextUtils.isEmpty(responseData) && responseData.contains("geoLocation")) {
				try {
					geoLocation = new JSONObject(responseData).optString("geoLocation", "");
				} catch (JSONException e) {
					//Do nothihng
				}				
			}
		}
		return geoLocation;
	}
	/**
	 * Appends one latency record to the buffered array and rewrites the whole array; with isClear
	 * true the stored records are discarded and the array restarts with this one. Nothing is
	 * written when Session has no game code. A null latency leaves the Latency key out, as for
	 * timeouts.
	 */
	private void setLatencyLogGeoLocation(Context context, Long latency, String geoLocation, int logDetailId, boolean isClear) {
		JSONArray logArray = null;
		if (!isClear) {
			logArray = getLatencyLog(context);	// 통신 속도 측정 로그는 쌓아 저장해 두었다가 세션이 connected 일 때 전송
		}

		if (logArray == null) {
			logArray = new JSONArray();
		}

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		String now = dateFormat.format( calendar.getTime() );
		String countryCode = geoLocation;
		String gameCode = Session.getGameCode();
		if (countryCode == null) {
			countryCode = "";
		}
		if (gameCode != null) {
			try {
				JSONObject logDes = new JSONObject();
				logDes.put("Now", now);
				logDes.put("GameCode", gameCode);
				logDes.put("TID", NMLog.getTrackingId());
				if (latency != null) {
					logDes.put("Latency", latency);
				}
				logDes.put("CountryCode", countryCode);
				logDes.put("Network", getNetwork(context));
				logDes.put("Protocol", getProtocol());
				logDes.put("Domain", getDomain());
				logDes.put("Uri", getUri());
				logDes.put("Method", method);
				logDes.put("DeviceOS", 0);
				logDes.put("GameVersion", HttpConnector.getAppVersion(context));
				String locale = Locale.getDefault().toString();
				logDes.put("DeviceLocale", locale);
				
				JSONObject jPost = new JSONObject();
				jPost.put("I_LogId", 201);
				jPost.put("I_LogDetailId", logDetailId);
				jPost.put("I_PCSeq", 0);
				jPost.put("I_GameCode", "netmarbles");
				jPost.put("I_ChannelUserId", "");
				jPost.put("I_ConnectIP", "0");
				jPost.put("I_LogDes", logDes);
				
				logArray.put(jPost);

				if (Session.isLogging()) {
					Log.i(GAME_LOG, "save log: " + logArray.toString());
				}
				
				SharedPreferences pref = context.getSharedPreferences(
						PREF_GAME_LOG, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(GAME_LOG, logArray.toString());
				// commit writes synchronously, which is acceptable because these methods run on
				// pool threads or the blocking caller's thread.
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Flushes every buffered record through NMLog.sendGameLog and then deletes the stored array,
	 * before building and sending a record for the current request with detail id 1 and the given
	 * country code.
	 */
	private void sendLatencyLogGeoLocation(Context context, Long latency, String geoLocation) {
		JSONArray logArray = getLatencyLog(context);
		
		if(logArray != null) {
			try {
				for(int i=0; i<logArray.length(); i++) {
					JSONObject logJson = logArray.getJSONObject(i);
					Map<String, Object> log = JsonHelper.toMap(logJson);
					NMLog.sendGameLog(context, log);
				}
				SharedPreferences pref = context.getSharedPreferences(PREF_GAME_LOG, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.remove(GAME_LOG);
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		String now = dateFormat.format( calendar.getTime() );
		String countryCode = geoLocation;
		String gameCode = Session.getGameCode();
		if (countryCode == null) {
			countryCode = "";
		}
		if (gameCode != null) {
			Map<String, Object> logDes = new HashMap<String, Object>();
			logDes.put("Now", now);
			logDes.put("GameCode", gameCode);
			logDes.put("TID", NMLog.getTrackingId());
			if (latency != null) {
				logDes.put("Latency", latency);
			}
			logDes.put("CountryCode", countryCode);
			logDes.put("Network", getNetwork(context));
			logDes.put("Protocol", getProtocol());
			logDes.put("Domain", getDomain());
			logDes.put("Uri", getUri());
			logDes.put("Method", method);
			logDes.put("DeviceOS", 0);
			logDes.put("GameVersion", HttpConnector.getAppVersion(context));
			String locale = Locale.getDefault().toString();
			logDes.put("DeviceLocale", locale);

			Map<String, Object> postData = new HashMap<String, Object>();
			postData.put("I_LogId", 201);
			postData.put("I_LogDetailId", 1);
			postData.put("I_PCSeq", 0);
			postData.put("I_GameCode", "netmarbles");
			postData.put("I_ChannelUserId", "");
			postData.put("I_ConnectIP", "0");
			postData.put("I_LogDes", logDes);

			NMLog.sendGameLog(context, postData);
		}
	}
	/**
	 * Sampling version of endHttpRequest. The latency is nanoseconds divided by 1,000,000, so a
	 * start of 1,000,000,000 and an end of 1,250,000,000 give 250 ms. The timeout branch buffers a
	 * detail-id-2 record with no latency and ignores the percent.
	 */
	private void endHttpRequestCatchGeoLocation(Context context, long startTime, long endTime, String geoLocation, int latencyLogPercent, boolean isTimeout) {
		if (context == null) {
			context = Session.getApplicationContext();
			if (context == null) {
				return;
			}
		}
		if (0L != startTime) {
			if (isTimeout) {
				setLatencyLog(context, null, 2, false);
			} else {
				long latency = ((endTime - startTime)/1000000L); // ms (milisecond, 1/1,000 second) 
				// At 100 or more every request is recorded; at 0 the draw is never below the
				// percent, so none are; a negative percent matches neither branch and records
				// nothing.
				if (100 <= latencyLogPercent) {
					if (2 <= Session.getSessionStatus()) {
						sendLatencyLogGeoLocation(context, latency, geoLocation);
					} else {
						setLatencyLogGeoLocation(context, latency, geoLocation, 1, false);
					}
				} else if(100 > latencyLogPercent && 0 <= latencyLogPercent) {
					// Math.random() is below 1.0, so the draw is an integer from 0 to 99; a draw
					// below the percent is logged, which is that percent of the draws.
					int logPercent = (int)(Math.random()*100);
					if (logPercent < latencyLogPercent) {
						if (2 <= Session.getSessionStatus()) {
							sendLatencyLogGeoLocation(context, latency, geoLocation);
						} else {
							setLatencyLogGeoLocation(context, latency, geoLocation, 1, false);
						}
					}
				}
			}
		}
	}
	/**
	 * Unlike the plain callback executor, the body is read before the latency is recorded, because
	 * the sampling percent and country code come from the response. The record is written before
	 * the callback runs, so a slow log write delays the callback.
	 */
	private void executeCatchGeoLocation(Context context, HttpUriRequest request, HttpCallback callback) {
		long startTime = 0L;

		try {
			DefaultHttpClient httpClient = new NMHttpClient();
			HttpParams tmpParams = httpClient.getParams();
			int settingTimeOut = Session.getHttpTimeout();

			HttpConnectionParams.setConnectionTimeout(tmpParams, settingTimeOut);
			HttpConnectionParams.setSoTimeout(tmpParams, settingTimeOut);
			startTime = startHttpRequest(context);
			HttpResponse response = httpClient.execute(request);
			long endTime = System.nanoTime();

			HttpEntity entity = response.getEntity();
			String responseData = EntityUtils.toString(entity, encoding);
			
			String geoLocation = getGeoLocation(responseData);
			int latencyLogPercent = getLatencyLogPercent(responseData);
			endHttpRequestCatchGeoLocation(context, startTime, endTime, geoLocation, latencyLogPercent, false);
			
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode >= 200 && statusCode < 300) {
				callback.onReceive(0, responseData);
			} else {
				callback.onReceive(statusCode, responseData);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			callback.onReceive(65539, null);
		} catch (ConnectTimeoutException e) {
			// Timeouts write a timeout record (detail id 2) through endHttpRequest; the
			// host-lookup and other I/O failures write none.
			long endTime = System.nanoTime();
			endHttpRequest(context, startTime, endTime, true);
			e.printStackTrace();
			callback.onReceive(69633, null);
		} catch (SocketTimeoutException e) {
			long endTime = System.nanoTime();
			endHttpRequest(context, startTime, endTime, true);
			e.printStackTrace();
			callback.onReceive(69633, null);
		} catch (IOException e) {
			e.printStackTrace();
			callback.onReceive(65539, null);
		}
	}
	/**
	 * execute, get response with callback
	 * 
	 * @param context
	 * @param callback
	 */
	public void executeCatchGeoLocation(final Context context, final Map<String, String> params, final HttpCallback callback) {
		// Form-parameter callback request with geo-aware latency sampling. For GET the params go
		// into the query string; a form entity is still built, but newRequest attaches it only for
		// POST, PUT and DELETE. A null map leaves a GET URL unchanged and gives other methods an
		// empty body.
		ThreadPoolExecutor mFixedThreadPool = Session.getThreadPool();

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					String mUrl = url;

					if (method.equals("GET")) {
						mUrl = appendQueryToUrl(params);
					}

					UrlEncodedFormEntity entity = getUrlEncodedFormEntity(params);
					executeCatchGeoLocation(context, newRequest(mUrl, entity), callback);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// Both a URL that java.net.URL rejects and an unsupported encoding name are
					// reported as 69634 without any latency record.
					callback.onReceive(69634, null);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onReceive(69634, null);
				}
			}
		};

		// A session status of -1 means no work is queued and the callback is never invoked, so
		// callers waiting on it get no reply.
		if (-1 != Session.getSessionStatus()) {
			mFixedThreadPool.execute(runnable);
		}else {
			Log.e("Network", "Application is shutting down. Can not execute 'ThreadPoolExecutor'");
		}
	}
	/**
	 * execute, get response with callback
	 * 
	 * @param context
	 * @param callback
	 */
	public void execute(final Context context, final Map<String, String> params, final HttpCallback callback) {
		// Same parameter handling as executeCatchGeoLocation, but latency goes through
		// endHttpRequest with no sampling and with Session's country code.
		ThreadPoolExecutor mFixedThreadPool = Session.getThreadPool();

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					String mUrl = url;

					if (method.equals("GET")) {
						mUrl = appendQueryToUrl(params);
					}

					UrlEncodedFormEntity entity = getUrlEncodedFormEntity(params);

					execute(context, newRequest(mUrl, entity), callback);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					callback.onReceive(69634, null);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onReceive(69634, null);
				}
			}
		};

		if (-1 != Session.getSessionStatus()) {
			mFixedThreadPool.execute(runnable);
		}else {
			Log.e("Network", "Application is shutting down. Can not execute 'ThreadPoolExecutor'");
		}
	}
	/**
	 * Sends params.toString() in the connector's encoding as the body of POST, PUT or DELETE;
	 * other methods send nothing. No JSON Content-type header is set here, unlike the blocking
	 * JSON overloads. A null object sends an empty body.
	 */
	public void execute(final Context context, final JSONObject params, final HttpCallback callback) {
		ThreadPoolExecutor mFixedThreadPool = Session.getThreadPool();

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					StringEntity entity = getStringEntity(params);
					
					execute(context, newRequest(url, entity), callback);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onReceive(69634, null);
				}
			}
		};

		if (-1 != Session.getSessionStatus()) {
			mFixedThreadPool.execute(runnable);
		}else {
			Log.e("Network", "Application is shutting down. Can not execute 'ThreadPoolExecutor'");
		}
	}
	/**
	 * Sends the string as-is in the connector's encoding; a null string becomes an empty body.
	 */
	public void execute(final Context context, final String params, final HttpCallback callback) {
		ThreadPoolExecutor mFixedThreadPool = Session.getThreadPool();

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					StringEntity entity = getStringEntity(params);

					execute(context, newRequest(url, entity), callback);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onReceive(69634, null);
				}
			}
		};

		if (-1 != Session.getSessionStatus()) {
			mFixedThreadPool.execute(runnable);
		}else {
			Log.e("Network", "Application is shutting down. Can not execute 'ThreadPoolExecutor'");
		}
	}

	/**
	 * Shared worker for the callback overloads; runs on a pool thread. The timing stops as soon as
	 * execute returns, before EntityUtils reads the body into a string in the connector's
	 * encoding.
	 */
	private void execute(Context context, HttpUriRequest request, HttpCallback callback) {

		long startTime = 0L;

		try {
			DefaultHttpClient httpClient =
					new NMHttpClient();
			HttpParams tmpParams = httpClient.getParams();

			int settingTimeOut = Session.getHttpTimeout();

			HttpConnectionParams.setConnectionTimeout(tmpParams, settingTimeOut);
			HttpConnectionParams.setSoTimeout(tmpParams, settingTimeOut);

			startTime = startHttpRequest(context);
			HttpResponse response = httpClient.execute(request);
			long endTime = System.nanoTime();
			endHttpRequest(context, startTime, endTime, false);

			HttpEntity entity = response.getEntity();
			String responseData = EntityUtils.toString(entity, encoding);

			int statusCode = response.getStatusLine().getStatusCode();
			
			// Any 2xx is reported as 0 with the body; other statuses pass through unchanged with
			// the body, so callers must treat non-zero results as failures even when data is
			// present.
			if (statusCode >= 200 && statusCode < 300) {
				callback.onReceive(0, responseData);
			} else {
				callback.onReceive(statusCode, responseData);
			}
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			callback.onReceive(65539, null);
		} catch (ConnectTimeoutException e) {
			long endTime = System.nanoTime();
			endHttpRequest(context, startTime, endTime, true);
			e.printStackTrace();
			callback.onReceive(69633, null);
		} catch (SocketTimeoutException e) {
			long endTime = System.nanoTime();
			endHttpRequest(context, startTime, endTime, true);
			e.printStackTrace();
			callback.onReceive(69633, null);
		} catch (IOException e) {
			e.printStackTrace();
			callback.onReceive(65539, null);
		}
	}

	/**
	 * Builds each call's own request, so one connector instance can serve concurrent calls.
	 */
	private HttpUriRequest newRequest(String url, HttpEntity entity) {
		HttpUriRequest request;
		// Only POST, PUT and DELETE get the entity; every unknown method name becomes a plain GET
		// to the given URL.
		if (method.equals("POST")) {
			request = new HttpPost(url);
			((HttpPost)request).setEntity(entity);
		}
		else if (method.equals("GET")) {
			request = new HttpGet(url);
		}
		else if (method.equals("PUT")) {
			request = new HttpPut(url);
			((HttpPut)request).setEntity(entity);
		}
		else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody(url);
			((HttpDeleteWithBody)request).setEntity(entity);
		}
		else if (method.equals("HEAD")) {
			request = new HttpHead(url);
		}
		else if (method.equals("OPTIONS")) {
			request = new HttpOptions(url);
		}
		else if (method.equals("TRACE")) {
			request = new HttpTrace(url);
		}
		else {		// default
			request = new HttpGet(url);
		}		
		
		// Headers are copied into each new request, so headers added to the connector after a call
		// was queued do not affect the request already built.
		Set<String> keys = headers.keySet();
		
		for (String name : keys) {
			List<String> vals = headers.get(name);
			
			for (String val : vals) {
				request.addHeader(name, val);
			}
		}

		return request;
	}

	private StringEntity getStringEntity(JSONObject params) throws UnsupportedEncodingException {
		StringEntity entity;
		
		if (params == null) {
			// A null object yields an empty body rather than the text "null".
			entity = new StringEntity("", encoding);
		} else {
			entity = new StringEntity(params.toString(), encoding);
		}

		return entity;
	}

	private StringEntity getStringEntity(String params) throws UnsupportedEncodingException {
		StringEntity entity;
		
		if (params == null) {
			entity = new StringEntity("", encoding);
		} else {
			entity = new StringEntity(params, encoding);
		}

		return entity;
	}

	private UrlEncodedFormEntity getUrlEncodedFormEntity(Map<String, String> params) throws UnsupportedEncodingException {
		List<BasicNameValuePair> pairList = mapToPairList(params);

		return new UrlEncodedFormEntity(pairList, encoding);
	}

	/**
	 * Same conversion as makeEntity; a null map yields an empty list.
	 */
	private List<BasicNameValuePair> mapToPairList(Map<String, String> params) {
		List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
		if (params != null) {
			Set<String> keys = params.keySet();
			for (String key : keys) {
				pairList.add(new BasicNameValuePair(key, params.get(key)));
			}
			return pairList;
		} else {
			return pairList;
		}
	}

	/**
	 * The URL object is parsed only to learn whether a query already exists, choosing "&" or "?";
	 * a URL with an unknown scheme throws MalformedURLException. A null map returns the URL
	 * unchanged, while an empty map appends a bare "?" or "&".
	 */
	private String appendQueryToUrl(Map<String, String> params) throws MalformedURLException {
		String mUrl;
		if (params != null) {
			URL netUrl = new URL(url);
			String urlQuery = netUrl.getQuery();
			List<BasicNameValuePair> pairList = mapToPairList(params);
			if (urlQuery != null) {
				mUrl = url.concat("&").concat(URLEncodedUtils.format(pairList, encoding));
			} else {
				mUrl = url.concat("?").concat(URLEncodedUtils.format(pairList, encoding));
			}
		} else {
			mUrl = url;
		}
		return mUrl;
	}
	
	/**
	 * List form used by makeHttpGetRequest; same separator rule, and a null list returns the URL
	 * unchanged.
	 */
	private String appendQueryToUrl(List<BasicNameValuePair> params) throws MalformedURLException {
		String mUrl;
		if (params != null) {
			URL netUrl = new URL(url);
			String urlQuery = netUrl.getQuery();
			if (urlQuery != null) {
				mUrl = url.concat("&").concat(URLEncodedUtils.format(params, encoding));
			} else {
				mUrl = url.concat("?").concat(URLEncodedUtils.format(params, encoding));
			}
		} else {
			mUrl = url;
		}
		return mUrl;
	}

	/**
	 * Start time of Http Request
	 * @param context
	 * @return nano second of System.nanoTime()
	 */
	protected long startHttpRequest(Context context) {
		// 0 is the marker for "no context available", which endHttpRequest and
		// endHttpRequestCatchGeoLocation check to skip logging.
		if(context == null) {
			context = Session.getApplicationContext();
			if (context == null) {
				return 0L;
			}
		}
		return System.nanoTime();
	}

	/**
	 * End of Http Request, records the latency log
	 * @param context
	 * @param startTime nano second of System.nanoTime() from startHttpRequest() 
	 */
	protected void endHttpRequest(Context context, long startTime, long endTime, boolean isTimeout) {
		// Timeouts always buffer a detail-id-2 record, whatever the session status. A finished
		// request is sent at once when the status is 2 or more, flushing earlier records first,
		// and otherwise buffered with detail id 1.
		if(context == null) {
			context = Session.getApplicationContext();
			if (context == null) {
				return;
			}
		}
		if (0L != startTime) {
			if (isTimeout) {
				setLatencyLog(context, null, 2, false);
			} else {
				long latency = ((endTime - startTime)/1000000L); // ms (milisecond, 1/1,000 second) 
				if (2 <= Session.getSessionStatus()) {
					sendLatencyLog(context, latency);
				} else {
					setLatencyLog(context, latency, 1, false);
				}
			}
		}
	}

	/**
	 * Same flush-then-send sequence as sendLatencyLogGeoLocation, but the country code always
	 * comes from Session, or "" when it has none.
	 */
	private void sendLatencyLog(Context context, Long latency) {
		JSONArray logArray = getLatencyLog(context);
		
		if(logArray != null) {
			try {
				for(int i=0; i<logArray.length(); i++) {
					JSONObject logJson = logArray.getJSONObject(i);
					Map<String, Object> log = JsonHelper.toMap(logJson);
					NMLog.sendGameLog(context, log);
				}
				SharedPreferences pref = context.getSharedPreferences(PREF_GAME_LOG, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.remove(GAME_LOG);
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		String now = dateFormat.format( calendar.getTime() );

		String countryCode = Session.getCountryCode();
		String gameCode = Session.getGameCode();
		if (countryCode == null) {
			countryCode = "";
		}
		if (gameCode != null) {
			Map<String, Object> logDes = new HashMap<String, Object>();
			logDes.put("Now", now);
			logDes.put("GameCode", gameCode);
			logDes.put("TID", NMLog.getTrackingId());
			if (latency != null) {
				logDes.put("Latency", latency);
			}
			logDes.put("CountryCode", countryCode);
			logDes.put("Network", getNetwork(context));
			logDes.put("Protocol", getProtocol());
			logDes.put("Domain", getDomain());
			logDes.put("Uri", getUri());
			logDes.put("Method", method);
			logDes.put("DeviceOS", 0);
			logDes.put("GameVersion", HttpConnector.getAppVersion(context));
			String locale = Locale.getDefault().toString();
			logDes.put("DeviceLocale", locale);

			Map<String, Object> postData = new HashMap<String, Object>();
			postData.put("I_LogId", 201);
			postData.put("I_LogDetailId", 1);
			postData.put("I_PCSeq", 0);
			postData.put("I_GameCode", "netmarbles");
			postData.put("I_ChannelUserId", "");
			postData.put("I_ConnectIP", "0");
			postData.put("I_LogDes", logDes);

			NMLog.sendGameLog(context, postData);
		}		
	}
	
	/**
	 * Returns null both when nothing is stored and when the stored string is not a JSON array, so
	 * callers start a new array in either case.
	 */
	private JSONArray getLatencyLog(Context context) {
		JSONArray logArray = null;
		SharedPreferences pref = context.getSharedPreferences(
				PREF_GAME_LOG, Context.MODE_PRIVATE);
		String getServerData = pref.getString(GAME_LOG, null);
		
		if (getServerData == null) {
			logArray = null;
		} else {
			try {
				logArray = new JSONArray(getServerData);
			} catch (JSONException e) {
				e.printStackTrace();
				logArray = null;
			}
		}

		return logArray;
	}
	
	/**
	 * Same as setLatencyLogGeoLocation except that the country code is taken from Session; with no
	 * game code nothing is stored.
	 */
	private void setLatencyLog(Context context, Long latency, int logDetailId, boolean isClear) {
		JSONArray logArray = null;
		
		if (!isClear) {
			logArray = getLatencyLog(context);	// 통신 속도 측정 로그는 쌓아 저장해 두었다가 세션이 connected 일 때 전송
		}

		if (logArray == null) {
			logArray = new JSONArray();
		}

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		String now = dateFormat.format( calendar.getTime() );
		String countryCode = Session.getCountryCode();
		String gameCode = Session.getGameCode();
		if (countryCode == null) {
			countryCode = "";
		}
		if (gameCode != null) {
			try {
				JSONObject logDes = new JSONObject();
				logDes.put("Now", now);
				logDes.put("GameCode", gameCode);
				logDes.put("TID", NMLog.getTrackingId());
				if (latency != null) {
					logDes.put("Latency", latency);
				}
				logDes.put("CountryCode", countryCode);
				logDes.put("Network", getNetwork(context));
				logDes.put("Protocol", getProtocol());
				logDes.put("Domain", getDomain());
				logDes.put("Uri", getUri());
				logDes.put("Method", method);
				logDes.put("DeviceOS", 0);
				logDes.put("GameVersion", HttpConnector.getAppVersion(context));
				String locale = Locale.getDefault().toString();
				logDes.put("DeviceLocale", locale);
				
				JSONObject jPost = new JSONObject();
				jPost.put("I_LogId", 201);
				jPost.put("I_LogDetailId", logDetailId);
				jPost.put("I_PCSeq", 0);
				jPost.put("I_GameCode", "netmarbles");
				jPost.put("I_ChannelUserId", "");
				jPost.put("I_ConnectIP", "0");
				jPost.put("I_LogDes", logDes);
				
				logArray.put(jPost);
				
				if (Session.isLogging()) {
					Log.i(GAME_LOG, "save log: " + logArray.toString());
				}
				
				SharedPreferences pref = context.getSharedPreferences(
						PREF_GAME_LOG, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(GAME_LOG, logArray.toString());
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * DELETE 메소드에 파라미터를 요청하기 위해서 HttpEntityEnclosingRequestBase를
	 * 활용한 HttpDelete 정의
	 * 
	 */
	public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		public final static String METHOD_NAME = "DELETE";

		/**
		 * HttpClient writes the request line from getMethod, so this reports DELETE while the
		 * superclass still allows an entity to be attached.
		 */
		public String getMethod() {
			return METHOD_NAME;
		}

		/**
		 * URI.create throws IllegalArgumentException for a string that is not a valid URI. As a
		 * non-static inner class, each instance belongs to an HttpConnector.
		 */
		public HttpDeleteWithBody(final String uri) {
			super();
			setURI(URI.create(uri));
		}

		public HttpDeleteWithBody(final URI uri) {
			super();
			setURI(uri);
		}

		public HttpDeleteWithBody() {
			super();
		}
	}
	
	/**
	 * Returns null for a null context or when the package lookup fails; otherwise the
	 * application's version name.
	 */
	public static String getAppVersion(Context context) {
		if (context == null) {
			return null;
		}
		
		String versionName = null;
		try {
			PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}

	/**
	 * "WIFI" when the Wi-Fi network is connected or connecting; any other state, and devices
	 * reporting no Wi-Fi info, give "WWAN".
	 */
	private String getNetwork(Context context) {
		String network = null;
		ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // WIFI
		if (mWifi == null) {
			network = "WWAN";
		} else {
			NetworkInfo.State wifi = mWifi.getState();
			if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
				network = "WIFI";
			} else {
				network = "WWAN";
			}
		}
		return network;
	}
	private String getProtocol() {
		String protocol;
		int protocolEndIndex = url.indexOf("://");
		if (-1 == protocolEndIndex) {
			protocol = null;
		} else {
			protocol = url.substring(0, protocolEndIndex);
		}

		return protocol;
	}
	private String getDomain() {
		String domain;
		int protocolEndIndex = url.indexOf("://");
		if (-1 == protocolEndIndex) {
			domain = null;
		} else {
			domain = url.substring(protocolEndIndex + 3);
			int domainEndIndex = domain.indexOf("/");
			if (-1 == domainEndIndex) {
				int queryIndex = domain.indexOf("?");
				if (-1 != queryIndex) {
					domain = domain.substring(0, queryIndex);
				}
			} else {
				domain = domain.substring(0, domainEndIndex);
			}
		}
		return domain;
	}
	private String getUri() {
		String uri;
		int protocolEndIndex = url.indexOf("://");
		if (-1 == protocolEndIndex) {
			uri = null;
		} else {
			String uriOri = url.substring(protocolEndIndex + 3);
			int domainEndIndex = uriOri.indexOf("/");
			if (-1 == domainEndIndex) {
				uri = "";
			} else if (domainEndIndex >= uriOri.length()) {
				uri = "";
			} else {
				int queryIndex = uriOri.indexOf("?");
				if (-1 == queryIndex) {
					uri = uriOri.substring(domainEndIndex);
				} else {
					uri = uriOri.substring(domainEndIndex, queryIndex);
				}
			}
		}
		return uri;
	}
}
