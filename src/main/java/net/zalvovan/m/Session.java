/*
 * Session is shared by the whole SDK through its static methods, so initialize must run before the
 * other getters return data. The first call loads the configuration XML and starts one GET to the
 * URL in the gmc2Url configuration key. Callers that arrive while that fetch is running are
 * queued. When the fetch ends, finish stores the new status and calls each queued callback once. A
 * failed fetch resets the status to 0, so the next initialize call fetches again.
 */
package net.zalvovan.m;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.gmc2.network.NetworkConnector;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SDK core state: the app's configuration (res/xml/configuration.xml), the constants fetched once from the
 * configuration ("GMC2") server, and the SDK-wide settings. Status 0 = not connected, 1 = fetching,
 * 2 = constants loaded.
 */
public class Session {
	/**
	 * Receives a result code, which is 0 on success or an error code, followed by the session
	 * status.
	 */
	public interface StatusCallback {
		void onChanged(int status, int type);
	}

	public static final int STATUS_READY = 2;

	private static final String GMC2_URL = "gmc2Url";

	private static Context applicationContext;
	private static Map<String, String> configuration;
	private static Map<String, Map<String, String>> constants;
	private static String countryCode;
	/**
	 * Read without a lock in getSessionStatus, but every write happens while holding the callbacks
	 * lock.
	 */
	private static int sessionStatus = 0;
	/**
	 * Holds the callbacks waiting for the fetch that is running, and doubles as the lock for the
	 * session's state.
	 */
	private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private static ThreadPoolExecutor threadPool;

	private static final boolean logging = false;
	private static int httpTimeout = HttpConnector.CONNECTION_TIMEOUT_DEFAULT;
	private static int maxGameLogDataCount = 20;
	private static int sendGameLogDataIntervalMin = 1;
	private static boolean useHeartBeat = false;

	/**
	 * Loads the configuration once, fetches the constants once, and calls each callback once with the
	 * session status as its second argument: at once when the session is ready, else when the fetch ends.
	 */
	public static void initialize(Context context, StatusCallback callback) {
		boolean ready;
		boolean fetch = false;
		// The status is checked and changed under one lock, so two callers racing each other start
		// at most one fetch.
		synchronized (callbacks) {
			if (applicationContext == null) {
				// Prefers the application context, which outlives the activity passed in.
				applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
				configuration = loadConfiguration(applicationContext);
			}
			// A ready session answers at once, outside the lock, with result 0 and status 2.
			ready = sessionStatus >= STATUS_READY;
			if (!ready && callback != null) {
				callbacks.add(callback);
			}
			// Only a caller that finds status 0 moves it to 1 and does the fetch. Callers that
			// find 1 just wait in the queue.
			if (sessionStatus == 0) {
				sessionStatus = 1;
				fetch = true;
			}
		}
		if (ready && callback != null) {
			callback.onChanged(0, sessionStatus);
		}
		if (!fetch) {
			return;
		}

		String url = configuration.get(GMC2_URL);
		if (url == null) {
			// Without a configured URL the fetch fails with the same code as a response that
			// cannot be parsed.
			finish(69634, 0);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("gameCode", getGameCode());
		new NetworkConnector(url, "GET").executeCatchGeoLocation(applicationContext, params, new HttpConnector.HttpCallback() {
			@Override
			public void onReceive(int errorCode, String data) {
				if (errorCode != 0) {
					finish(errorCode, 0);
					return;
				}
				try {
					JSONObject json = new JSONObject(data);
					Map<String, Map<String, String>> loaded = new HashMap<String, Map<String, String>>();
					JSONObject services = json.optJSONObject("constants");
					if (services != null) {
						// Builds a map from service code to that service's key and value strings.
						// A non-string value is turned into a string by getString.
						for (Iterator<String> it = services.keys(); it.hasNext();) {
							String service = it.next();
							JSONObject values = services.getJSONObject(service);
							Map<String, String> map = new HashMap<String, String>();
							for (Iterator<String> keys = values.keys(); keys.hasNext();) {
								String key = keys.next();
								map.put(key, values.getString(key));
							}
							loaded.put(service, map);
						}
					}
					// Replaces the whole map with one assignment, so readers that copy the field
					// to a local see either the old map or the new one.
					constants = loaded;
					// The country code is updated only when geoLocation is present and not empty,
					// so an earlier value is kept otherwise.
					if (json.optString("geoLocation").length() > 0) {
						countryCode = json.optString("geoLocation");
					}
					finish(0, STATUS_READY);
				} catch (Exception e) {
					finish(69634, 0);
				}
			}
		});
	}

	/**
	 * Copies the queue and clears it under the lock, then makes the calls outside it, so a
	 * callback that calls initialize does not deadlock.
	 */
	private static void finish(int result, int status) {
		List<StatusCallback> waiting;
		synchronized (callbacks) {
			sessionStatus = status;
			waiting = new ArrayList<StatusCallback>(callbacks);
			callbacks.clear();
		}
		for (StatusCallback callback : waiting) {
			callback.onChanged(result, status);
		}
	}

	/** The flat tags of res/xml/configuration.xml, as GCMPopupService reads them. */
	private static Map<String, String> loadConfiguration(Context context) {
		int resId = context.getResources().getIdentifier("configuration", "xml", context.getPackageName());
		try {
			// A missing resource, where getIdentifier gives 0, or a parse error both give an empty
			// map, so later lookups return null.
			return resId == 0 ? new HashMap<String, String>() : readTags(context.getResources().getXml(resId));
		} catch (Exception e) {
			e.printStackTrace();
			return new HashMap<String, String>();
		}
	}

	/** An XML settings resource's flat tags: each tag's name and text. */
	public static Map<String, String> readTags(XmlResourceParser parser) throws XmlPullParserException, IOException {
		Map<String, String> result = new HashMap<String, String>();
		String tagName = null;
		// Only text that comes straight after a start tag is kept. An end tag clears the name, so
		// text after a nested element is ignored, and a repeated tag keeps its last text.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				tagName = parser.getName();
			} else if (event == XmlPullParser.END_TAG) {
				tagName = null;
			} else if (event == XmlPullParser.TEXT && tagName != null) {
				result.put(tagName, parser.getText().trim());
			}
		}
		return result;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static String getConfiguration(String key) {
		return configuration == null ? null : configuration.get(key);
	}

	public static String getConstants(String key) {
		return getConstants(getGameCode(), key);
	}

	/**
	 * Returns null when no constants are loaded yet, when serviceCode is null, or when the service
	 * is unknown.
	 */
	public static String getConstants(String serviceCode, String key) {
		Map<String, Map<String, String>> all = constants;
		if (all == null || serviceCode == null || all.get(serviceCode) == null) {
			return null;
		}
		return all.get(serviceCode).get(key);
	}

	public static Map<String, String> getConstants() {
		Map<String, Map<String, String>> all = constants;
		// Returns the game's own service map, or null.
		return all == null ? null : all.get(getGameCode());
	}

	public static int getSessionStatus() {
		return sessionStatus;
	}

	/**
	 * Created lazily under the class lock. There are four fixed threads, shared by all callers.
	 */
	public static synchronized ThreadPoolExecutor getThreadPool() {
		if (threadPool == null) {
			threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
		}
		return threadPool;
	}

	public static boolean isLogging() {
		return logging;
	}

	public static int getHttpTimeout() {
		return httpTimeout;
	}

	public static void setHttpTimeoutSec(int sec) {
		// Stored in milliseconds, for example 30 becomes 30000.
		httpTimeout = sec * 1000;
	}

	public static String getGameCode() {
		return getConfiguration("gameCode");
	}

	public static String getAppVersion() {
		return applicationContext == null ? null : HttpConnector.getAppVersion(applicationContext);
	}

	public static String getCountryCode() {
		return countryCode;
	}

	public static int getMaxGameLogDataCount() {
		return maxGameLogDataCount;
	}

	public static void setMaxGameLogDataCount(int count) {
		maxGameLogDataCount = count;
	}

	public static int getSendGameLogDataIntervalMin() {
		return sendGameLogDataIntervalMin;
	}

	public static void setSendGameLogDataIntervalMin(int minute) {
		sendGameLogDataIntervalMin = minute;
	}

	public static boolean isUseHeartBeat() {
		return useHeartBeat;
	}

	public static void setUseHeartBeat(boolean isUse) {
		useHeartBeat = isUse;
	}
}
