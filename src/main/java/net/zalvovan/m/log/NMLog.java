/*
 * Static entry points that hand game log entries or flush requests to LogManager, and that supply
 * the tracking id. Each sendGameLog call first checks that Session has an application context and
 * that the game log URL is known. When either is missing it starts Session.initialize and does the
 * work in the status callback; otherwise it acts at once. A URL of about:blank turns logging off.
 */
package net.zalvovan.m.log;

import android.content.Context;

import java.util.Map;
import java.util.UUID;

import net.zalvovan.m.Session;

public class NMLog {
	/** SDK Version */	
	public static final String VERSION = "1.0.3_r1";
	
	/** Log Tag for NMLog */	
	private static final String TAG = "NMLog";
	
	private static final String URL_GAME_LOG = "game_log_url";
	
	private static String gameLogUrl;
	
	private static boolean isReal = true;
	
	private static final String URL_BLANK = "about:blank";
	
	/**
	 * @brief get version of NMLog
	 * 
	 * @return version of NMLog
	 */
	public static String getVersion() {
		return VERSION;
	}
	
	/**
	 * @brief get tracking id
	 * 
	 * @return tracking id
	 */
	public static String getTrackingId() {
		// The id is a random UUID with the dashes removed, leaving 32 hex characters; it is saved
		// so that later calls return the same value.
		SDCardCommonFileStorage storage = new SDCardCommonFileStorage();
		String trackingId = storage.loadTrackingId();
		
		if (trackingId == null || trackingId.length() == 0) {
			trackingId = UUID.randomUUID().toString().replace("-", "");
			storage.saveTrackingId(trackingId);
		}
		
		return trackingId;
	}
	
	public static void sendGameLog(Context context, final Map<String, Object> gameLogData) {
		sendGameLog(context, gameLogData, null, false);
	}
	
	public static void sendGameLog(Context context, final Map<String, Object> gameLogData, String serviceCode) {
		sendGameLog(context, gameLogData, serviceCode, false);
	}
	
	public static void sendSavedLog(Context context, final String serviceCode) {
		sendGameLog(context, null, serviceCode, true);
	}
	
	/**
	 * A null context drops the call. When flush is true the saved list is sent and gameLogData is
	 * ignored; when it is false gameLogData is added to the buffer.
	 */
	public static void sendGameLog(Context context, final Map<String, Object> gameLogData, final String serviceCode, final boolean flush) {
		if (context == null)
			return;

		if (Session.getApplicationContext() == null || gameLogUrl == null) {
			Session.initialize(context, new Session.StatusCallback() {
				@Override
				public void onChanged(int status, int type) {
					// Logs are handled only once the status type is 2 or higher and a URL other
					// than about:blank is configured.
					if (2 <= type) {
						if (serviceCode == null) {
							gameLogUrl = Session.getConstants(URL_GAME_LOG);
						} else {
							gameLogUrl = Session.getConstants(serviceCode, URL_GAME_LOG);
						}
						
						if (gameLogUrl != null && !gameLogUrl.equals(URL_BLANK)) {
							if (flush) {
								LogManager.getInstance().sendSavedLog(serviceCode);
							} else {
								LogManager.getInstance().addGameLogData(gameLogData);
							}
						}
					}
				}
			});
			
			// gameLogUrl is also read right after initialize is called, so later calls take the
			// direct path once it is non-null.
			if (serviceCode == null) {
				gameLogUrl = Session.getConstants(URL_GAME_LOG);
			} else {
				gameLogUrl = Session.getConstants(serviceCode, URL_GAME_LOG);
			}
		} else {
			if (gameLogUrl.equals(URL_BLANK)) {
				// The game does not use Zalvovan log
			} else {
				if (flush) {
					LogManager.getInstance().sendSavedLog(serviceCode);
				} else {
					LogManager.getInstance().addGameLogData(gameLogData);
				}
			}
		}
	}
	
}
