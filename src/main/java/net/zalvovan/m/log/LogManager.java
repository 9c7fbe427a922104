/*
 * Buffers game log entries as a JSON list in shared preferences and posts them in batches to a
 * configured game log URL. addGameLogData appends each entry and flushes when the list reaches a
 * size limit, or when a 4/1 log arrives; the limit grows after repeated failures. A one-shot Timer
 * task, rescheduled after each send, stores a heartbeat entry if nothing is saved and then asks
 * NMLog to send the saved list. Sends run on a new thread and wrap the batch in an envelope entry.
 * On failure they put the entries back and raise a fail count that is kept both in memory and in
 * preferences.
 */
package net.zalvovan.m.log;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.JsonHelper;
import net.zalvovan.m.logtracking.NetworkConnector;
import net.zalvovan.m.platform.api.Log;
import net.zalvovan.m.sharedPreference.SharedPreferencesStorage;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    /**
     * Called on the send thread with true only when the server answered with the quoted OK body.
     */
    private interface SendGameLogDataListener {
        void onSend(boolean isSuccess);
    };
    
    private static final String TAG = "LOG_MANAGER";
    
    /**
     * lock guards the fail counter; timer_lock guards replacing the scheduled task. The stored
     * list is read and written back under the instance's own lock.
     */
    static final Object lock = new Object();
    static final Object timer_lock = new Object();
    
	/**
	 * Read here only for the stored user key that heartbeats need.
	 */
	private SharedPreferencesStorage sharedStorage;
	
	public static final String PREFS_NAME = "GAME_LOG_DATA";
	public static final String PREFS_KEY = "GAME_LOG_DATA_KEY";
	public static final String PREFS_FAIL_COUNT = "GAME_LOG_FAIL_COUNT";
	
	private Timer timer = new Timer();
	private TimerTask task;
	
	/**
	 * -1 means the count has not been read yet; getFailCount loads it from preferences on first
	 * use and defaults to 0.
	 */
	private int failCount = -1;
	
	// singleton
	private static LogManager instance = null;
	/**
	 * Creates the single instance on the first call; the constructor reads Session's application
	 * context, so that context must already be set.
	 */
	public static LogManager getInstance() {
		if (instance == null) {
			instance = new LogManager();
		}
		return instance;
	}

	protected LogManager() {
		Context context = Session.getApplicationContext();
		this.sharedStorage = new SharedPreferencesStorage(context, null);
	}
	
	/**
	 * Returns null unless heartbeats are enabled and a non-empty user key is stored. Otherwise it
	 * builds a log 1/99 entry whose I_LogDes holds the local time, game code, tracking id, OS code
	 * 0 and app version.
	 */
	private Object getHeartbeat() {
		Object result = null;
		
		boolean isUseHeartBeat = Session.isUseHeartBeat();
		if (isUseHeartBeat) {
			String userKey = sharedStorage.getUserKey();
			
			if (userKey != null && userKey.length() != 0) {
				DateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateTime = dataFormat.format(Calendar.getInstance().getTime());
				String gameCode = Session.getGameCode();
				String appVersion = Session.getAppVersion();
				
				try {
					JSONObject heartbeatDesJSONObject = new JSONObject();
					heartbeatDesJSONObject.put("Now", dateTime);
					heartbeatDesJSONObject.put("GameCode", gameCode);
					// getTrackingId creates and saves a new id when none is stored yet.
					heartbeatDesJSONObject.put("TID", NMLog.getTrackingId());
					heartbeatDesJSONObject.put("DeviceOS", 0);
					heartbeatDesJSONObject.put("GameVersion", appVersion);
					
					JSONObject heartbeatJSONObject = new JSONObject();
					heartbeatJSONObject.put("I_LogId", 1);
					heartbeatJSONObject.put("I_LogDetailId", 99);
					heartbeatJSONObject.put("I_PCSeq", 0);
					heartbeatJSONObject.put("I_GameCode", "netmarbles");
					heartbeatJSONObject.put("I_ChannelUserId", userKey);
					heartbeatJSONObject.put("I_ConnectIP", "0");
					heartbeatJSONObject.put("I_LogDes", heartbeatDesJSONObject);
					
					result = heartbeatJSONObject;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Cancels any pending task before scheduling a fresh one under timer_lock, so repeated calls
	 * leave only the newest task pending.
	 */
	private void makeLogTimer() {
		synchronized (timer_lock) {
			//canceling old timer task
			if (task != null) {
				task.cancel();
			}
			
			task = new TimerTask() {
				@Override
				public void run() {
					Log.d(TAG, "It is the time to send log.");
	
					// Holding the instance lock keeps this read-then-write from interleaving with
					// addGameLogData and sendSavedLog. A heartbeat is stored only when the list is
					// empty, so an idle session still sends something each interval.
					synchronized (LogManager.this) {
						List<Object> savedDataList = loadPreferenceGameLogList();
						
						if (savedDataList == null || savedDataList.size() == 0) {
							List<Object> gameLogDataList = new ArrayList<Object>();
							Object heartbeat = getHeartbeat();
							
							if (heartbeat != null) {
								gameLogDataList.add(heartbeat);
								saveGameLogDataList(gameLogDataList);
							}
						}
					}
					
					// Runs outside the instance lock. NMLog reaches sendSavedLog, which sends the
					// stored list or, when nothing is stored, schedules the next task.
					NMLog.sendSavedLog(Session.getApplicationContext(), "netmarbles");	
				}
			};
			
			// Example: an interval of 0 or below becomes 1 minute, so the task runs after 60000
			// ms, while 5 gives 300000 ms; the task runs once, not repeatedly.
			int minute = Session.getSendGameLogDataIntervalMin();
			Log.d(TAG, "make new timer: " + minute);
			// if minute is less than 1, set 1 minute. 
			if (1 > minute) {
				Log.d(TAG, "make new timer: " + minute);
				minute = 1;
			}
			timer.schedule(task, 1000 * 60 * minute);
		}
	}
	
	/**
	 * Returns null both when nothing is stored and when the stored string is not a valid JSON
	 * array, so corrupt data is treated like no data.
	 */
	private List<Object> loadPreferenceGameLogList() {
		List<Object> result = null;
		
		Context context = Session.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String serializedList = prefs.getString(PREFS_KEY, null);
		if (serializedList != null) {
			try {
				JSONArray jsonArray = new JSONArray(serializedList);
				result = JsonHelper.toList(jsonArray);
			} catch (JSONException e) {
			}
		}
		return result;
	}
	
	/**
	 * A null or empty list removes the key instead of storing an empty array, which lets
	 * loadPreferenceGameLogList return null; sendSavedLog then schedules a timer rather than
	 * sending. commit writes synchronously.
	 */
	private void saveGameLogDataList(List<Object> gameLogDataList) {
		Context context = Session.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		if (gameLogDataList == null || gameLogDataList.size() == 0) {
			editor.remove(PREFS_KEY);
		} else {
			try {
				String serializedList = JsonHelper.toJSON(gameLogDataList).toString();
				editor.putString(PREFS_KEY, serializedList);
			} catch (JSONException e) {
				editor.remove(PREFS_KEY);
			}
		}
		editor.commit();
	}
	
	private int getFailCount() {
		if (failCount < 0) {
			Context context = Session.getApplicationContext();
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			failCount = prefs.getInt(PREFS_FAIL_COUNT, 0);
		}
		
		return failCount;
	}
	
	/**
	 * Updates the cached count and the stored count together under lock.
	 */
	private void setFailCount(int count) {
		synchronized (lock) {
			failCount = count;
			saveFailCount(failCount);
		}
	}
	
	private void saveFailCount(int count) {
		Context context = Session.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREFS_FAIL_COUNT, count);
		editor.commit();
	}
	
	/**
	 * Appends the entries of a failed send after whatever was stored while the send ran, so the
	 * older entries end up behind newer ones.
	 */
	private synchronized void addGameLogDataList(List<Object> gameLogDatas) {
		List<Object> priorGameLogDataList = loadPreferenceGameLogList();
		List<Object> gameLogDataList = null;
		
		if (priorGameLogDataList != null) {
			gameLogDataList = new ArrayList<Object>(priorGameLogDataList);
		} else {
			gameLogDataList = new ArrayList<Object>();
		}
		
		gameLogDataList.addAll(gameLogDatas);
		
		saveGameLogDataList(gameLogDataList);
	}
	
	/**
	 * Ignores a null map. Otherwise it appends the entry to the stored list, then either clears
	 * the key and sends the whole list or writes the grown list back.
	 */
	public synchronized void addGameLogData(Map<String, Object> gameLogData) {
		
		if (gameLogData != null) {
			Object objUserKey = gameLogData.get("I_ChannelUserId");
			
			String userKey = "";
			if (objUserKey != null) {
				userKey = (String)objUserKey;
			}
			
			Log.d(TAG, "[addGameLogData] gameLogData : " + gameLogData);
		
			List<Object> priorGameLogDataList = loadPreferenceGameLogList();
			
			List<Object> gameLogDataList = null;
			
			if (priorGameLogDataList != null) {
				gameLogDataList = new ArrayList<Object>(priorGameLogDataList);
			} else {
				gameLogDataList = new ArrayList<Object>();
			}
			
			Log.d(TAG, "Saved Game Log Data List Count : " + gameLogDataList.size());
			
			gameLogDataList.add(gameLogData);
			
			boolean flush = false;
			boolean isLogout = false;
			int sendGameLogDataMax = Session.getMaxGameLogDataCount();
			
			// how many times client's failed to send game log data 
			int failCount = getFailCount();
			// count of current saved game log data 
			int dataCountOfList = gameLogDataList.size();
			
			// Example with a max of 10: no failures gives a threshold of 10, one failure gives 11,
			// and three failures give 14 (10 + 2^2).
			double term = 0;
			if (failCount != 0) {
				// The more fail, the more delay
				term = Math.pow(2.0, ((double)(failCount - 1)));
			}

			// Sending time is up when how many log data counts exceed the max setting value
			if (dataCountOfList >= (sendGameLogDataMax + term)) {
				Log.i(TAG, "Cause of sending : exceed max game log data(" + sendGameLogDataMax + "), send term is " + term);
				flush = true;
			}
			
			// Check if logout
			if (!flush) {
				Object objI_LogId = gameLogData.get("I_LogId");
				Object objI_LogDetailId = gameLogData.get("I_LogDetailId");
				
				// Only Integer values match, so ids held as another number type do not trigger the
				// logout flush.
				if (objI_LogId != null && objI_LogId instanceof Integer
						&& objI_LogDetailId != null && objI_LogDetailId instanceof Integer) {
					int i_LogId = (Integer)objI_LogId;
					int i_LogDetailId = (Integer)objI_LogDetailId;
					
					// log 4/1 is sent at once and no new timer is scheduled after it
					if (i_LogId == 4 && i_LogDetailId == 1) {
						flush = true;
						isLogout = true;
					}
				}
			}
			
			// The key is cleared before sending, so entries added during the send start a new
			// list; a failed send merges the sent entries back in.
			if (flush) {
				saveGameLogDataList(null);
				
				sendLogListToServer(gameLogDataList, "netmarbles", userKey, isLogout);
			} else {
				saveGameLogDataList(gameLogDataList);
				Log.d(TAG, "Game Log Data List Count : " + gameLogDataList.size());
			}
		}
	}
	
	/**
	 * Falls back to the default service code when none is given. With nothing stored it only
	 * schedules the next timer task. Otherwise it clears storage and sends the whole list, using
	 * the user key of the last entry.
	 */
	protected synchronized void sendSavedLog(final String serviceCode) {
		String argServiceCode = serviceCode;
		if (argServiceCode == null || argServiceCode.length() == 0) {
			argServiceCode = "netmarbles";
		}
		
		List<Object> gameLogDataList = loadPreferenceGameLogList();
		
		if (gameLogDataList == null) {
			makeLogTimer();
		} else {
			Log.i(TAG, "[sendSavedLog] Saved Game Log Data List Count : " + gameLogDataList.size());
			
			saveGameLogDataList(null);
		
			// saveGameLogDataList never stores an empty list, so for lists it wrote the index is
			// at least 0.
			int index = gameLogDataList.size() - 1;
			Object obj = gameLogDataList.get(index);
			
			String userKey = "";
			if (obj != null && obj instanceof Map) {
				Object objUserKey = ((Map<String, Object>)obj).get("I_ChannelUserId");
				if (objUserKey != null) {
					userKey = (String)objUserKey;
				}
			}
			
			sendLogListToServer(gameLogDataList, argServiceCode, userKey, false);
		}
	}
	
	/**
	 * Wraps the batch as I_LogDes of an envelope entry with log ids 0/0 and the send time. The
	 * callback resets or raises the fail count and restores the batch on failure. Unless this was
	 * the logout flush, it also schedules the next timer task.
	 */
	private void sendLogListToServer(List<Object> gameLogDataList, final String serviceCode, String userKey, final boolean isLogout) {
		Map<String, Object> gameLogListMap = new HashMap<String,Object>();
		gameLogListMap.put("I_LogId", 0);
		gameLogListMap.put("I_LogDetailId", 0);
		gameLogListMap.put("I_PCSeq", 0);
		gameLogListMap.put("I_GameCode", "netmarbles");
		gameLogListMap.put("I_ChannelUserId", userKey);
		gameLogListMap.put("I_ConnectIP", "0");
		
		// time of sending, since logs may wait locally before they are sent
		DateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
		String dateTime = dataFormat.format(Calendar.getInstance().getTime());
		gameLogListMap.put("I_RequestTime", dateTime);
		gameLogListMap.put("I_LogDes", gameLogDataList);
		
		final List<Object> fGameLogDataList = gameLogDataList;
		sendGameLog(serviceCode, gameLogListMap, new SendGameLogDataListener() {
			@Override
			public void onSend(boolean isSuccess) {
				if (isSuccess) {
					Log.i(TAG, "Send game log list success.");
					setFailCount(0);
				} else {
					Log.i(TAG, "Send game log list failed.");
					setFailCount(getFailCount() + 1);
					addGameLogDataList(fGameLogDataList);
				}
				
				
				if (!isLogout)
					makeLogTimer();
			}
		});
	}
	
	/**
	 * Tries the general game_log_url constant first and falls back to the per-service one only
	 * when it is null or empty. The envelope is turned into JSON, put in a single body parameter
	 * and posted through executeByGzip on a new thread.
	 */
	private void sendGameLog(String serviceCode, final Map<String, Object> gameLogData, final SendGameLogDataListener listener) {
		String argServiceCode = serviceCode;
		if (argServiceCode == null || argServiceCode.length() == 0) {
			argServiceCode = "netmarbles";
		}
		
		String gameLogUrl = Session.getConstants("game_log_url");
		if (gameLogUrl == null || gameLogUrl.length() == 0) {
			gameLogUrl = Session.getConstants(argServiceCode, "game_log_url");
		}
		
		// A missing URL reports failure once, and nothing is sent.
		if (gameLogUrl == null) {
			if (listener != null) {
				listener.onSend(false);
			}
			return;
		}
		
		final String fGameLogUrl = gameLogUrl;
		
		Thread httpThread = new Thread(new Runnable() {
			public void run() {
				NetworkConnector httpConnector = new NetworkConnector(fGameLogUrl, "POST", "utf-8");
				
				try {
					JSONObject gameLogDataListToJSON = (JSONObject)JsonHelper.toJSON(gameLogData);
					Map<String, String> httpBodyParams = new HashMap<String, String>();
					httpBodyParams.put("body", gameLogDataListToJSON.toString());
					
					HttpResponse httpResponse = httpConnector.executeByGzip(httpBodyParams);
					String response = EntityUtils.toString(httpResponse.getEntity());
					
					// Only a body that is exactly OK including its double quotes counts as
					// success; anything else reports failure.
					if (response.equals("\"OK\"")) {
						if (listener != null) {
							listener.onSend(true);
						}
					} else {
						Log.i(TAG, "Send Logs error message : " + httpResponse);
						
						if (listener != null) {
							listener.onSend(false);
						}
					}
				} catch (Exception e) {

					// Any exception, whether from JSON conversion or from the request, reports
					// failure so the batch is restored.
					e.printStackTrace();
					if (listener != null) {
						listener.onSend(false);
					}
				}
			}
		});
		
		httpThread.start();
	}
}
