/*
 * Turns an uncaught exception into a text report, wraps it in a game-log record and stores that
 * record as JSON in private shared preferences, then lets the previously installed default handler
 * carry on. A later sendSavedCrashLog reads the JSON back, hands it to LogManager as game log data
 * and deletes it. init must run first, because it sets the preferences and the app version and
 * installs the handler; before it, loading returns null and saving is skipped. Only one report is
 * kept, since each save overwrites the same key.
 */
package net.zalvovan.m.crashreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.JsonHelper;
import net.zalvovan.m.log.LogManager;
import net.zalvovan.m.log.NMLog;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
class CrashReportImpl {
	
	public static final String TAG = "ZalvovanS.CrashReport";
	
	private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
	private SharedPreferences sharedPreferences;
	
	/**
	 * The preferences file name and the entry key both reuse TAG.
	 */
	private final String SHAREDPREFERENCES_NAME = TAG;
	private final String SHAREDPREFERENCES_KEY = TAG;
	
	private String gameVersion;
	private DateFormat dateFormat;
	
    private CrashReportImpl()
    {
    	dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    
    public static CrashReportImpl getInstance() 
    {
        return CrashReportImplHolder.instance; 
    }     
      
    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * ensures the instance is built only once.
     */
    private static class CrashReportImplHolder 
    { 
        static final CrashReportImpl instance = new CrashReportImpl(); 
    }
    
    private String loadCrashLog()
    {
    	String strCrashLog = null;
    	// Returns null both before init and when no report is stored.
    	if(sharedPreferences != null)
    	{
    		strCrashLog = sharedPreferences.getString(this.SHAREDPREFERENCES_KEY, null); 
    	}
		return strCrashLog;
    }
    
    private void saveCrashLog(Map<String, Object> logData)
    {
    	Log.i(TAG, "Save crash log : " + logData.toString());
    	
    	JSONObject jsonObj = null;
    	try {
			// A JSONException here drops the report without writing anything.
			jsonObj = (JSONObject) JsonHelper.toJSON(logData);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
    	
    	if(sharedPreferences != null)
    	{
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putString(SHAREDPREFERENCES_KEY, jsonObj.toString());
    		// commit writes synchronously, so the record is on disk before the crashing thread
    		// reaches the default handler.
    		editor.commit();
    	}
    }
    
    private void removeCrashLog()
    {
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.remove(SHAREDPREFERENCES_KEY);
    	editor.commit();
    }
    
    private void sendCrashReport(String crashLog)
    {
    	// Report details go into this nested map, which is stored under I_LogDes.
    	Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("ReportContent", crashLog);
        
        Session.getConstants("game_log_url");
    		
       	Map<String, Object> logData = new HashMap<String,Object>();
    	logData.put("I_LogId", 202);
    	logData.put("I_LogDetailId", 1);
    	logData.put("I_PCSeq", 0);
    	logData.put("I_GameCode", "netmarbles");
    	logData.put("I_ChannelUserId", "");
    	logData.put("I_ConnectIP", "0");
    	
        // Timestamp in the default time zone, in the yyyy-MM-dd HH:mm:ss pattern.
        String now = dateFormat.format(Calendar.getInstance().getTime());
        logDesc.put("Now", now);
        logDesc.put("GameCode", Session.getGameCode());
        logDesc.put("TID", NMLog.getTrackingId());
        logDesc.put("DeviceOS", 0);
        logDesc.put("GameVersion", gameVersion);
        String deviceLocale = Locale.getDefault().toString();
        logDesc.put("DeviceLocale", deviceLocale);
        
        logData.put("I_LogDes", logDesc);
        
    	// The record is only persisted here; it is delivered on a later sendSavedCrashLog call.
    	saveCrashLog(logData);
    }
    
    private String getCrashLog(Thread thread, Throwable ex)
    {
    	// Layout: "FATAL EXCEPTION: " plus the thread name, then the exception's toString, then
    	// one line per stack frame; frames of any cause are not included.
    	StringBuffer retCrashLog = new StringBuffer();
    	retCrashLog.append("FATAL EXCEPTION: ");
    	retCrashLog.append(thread.getName());
    	retCrashLog.append("\n");
    	retCrashLog.append(ex.toString());
    	retCrashLog.append("\n");
    	
    	StackTraceElement[] stackTraceElements = ex.getStackTrace();
    	
    	for(StackTraceElement stackTraceElement : stackTraceElements)
    	{
    		retCrashLog.append(stackTraceElement.toString());
    		retCrashLog.append("\n");
    	}
    	
		return retCrashLog.toString();
    }
    
    public void init(Context context)
	{
    	
    	// With a null context, nothing is initialized and no handler is installed.
    	if(context == null)
		{
			Log.e(TAG, "context is null");
			return;
		}
		else
		{
			PackageInfo packageInfo = null;
			try {
				// If the package lookup fails, gameVersion stays null, but the handler is still
				// installed.
				packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(),0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				packageInfo = null;
			}
			
			if(packageInfo != null) {
				gameVersion = packageInfo.versionName;
			}
		}
		sharedPreferences = context.getApplicationContext().getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(final Thread thread, final Throwable ex)
			{
				final String crashLog = getCrashLog(thread, ex);
				if (Session.isLogging())
				{
					Log.e(TAG, crashLog);
				}

				sendCrashReport(crashLog);

				// Chaining to the earlier handler lets the platform's normal crash handling
				// proceed after the report is saved.
				if (defaultUncaughtExceptionHandler != null) {
					defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			}
		};

		// Only the first init records the prior handler, so a second init replaces this class's
		// handler instead of chaining to itself.
		if (defaultUncaughtExceptionHandler == null) {
			defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
		
		if(Session.isLogging())
			Log.i(TAG, "ZalvovanS.CrashReport init");
	}
    
    public void sendSavedCrashLog()
	{
    	Log.i(TAG, "Send saved crash data.");
    	String crashLog = loadCrashLog();
    	
    	if(crashLog == null)
		{
			if(Session.isLogging())
				Log.i(TAG, "No saved log.");
		}
    	else
    	{
    		JSONObject jsonObj = null;
    		
    		Map<String, Object> logData = null;
    		try {
    			// Unparseable JSON returns early without removing the entry, so it stays in
    			// storage.
    			jsonObj = new JSONObject(crashLog);
    			logData = JsonHelper.toMap(jsonObj);
    			
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
    		LogManager.getInstance().addGameLogData(logData);
    		// The entry is deleted only after LogManager has received the data.
    		removeCrashLog();
    	}
    }
}
