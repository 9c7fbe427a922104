/*
 * Holds process-wide static settings for the plugin: client id, execute URL, log tag, log switch
 * and the current web view URL. It routes debug, warning and error messages to android.util.Log
 * under that tag only while logging is on.
 */
package com.zalvovan.chachachaf;

import android.util.Log;

public class PluginInfo {
	// 클라이언트 ID
	public static String ClientId;
	// 실행 경로
	private static String ExecuteUrl;
	public static String getExecuteUrl() {
		return ExecuteUrl;
	}
	public static void setExecuteUrl(String executeUrl) {
		ExecuteUrl = executeUrl;
	}
	// 로그 태그
	private static String Tag ;
	public static String getTag() {
		return Tag;
	}
	public static void setTag(String tag) {
		Tag = tag;
	}
	
	// 로그 켜기 끄기 
	private static boolean LogOn ;
	
	// webview 추가 제거 용 URL
	public static String WebViewUrl = null;

	public static boolean isLogOn() {
		return LogOn;
	}
	public static void setLogOn(boolean logOn) {
		LogOn = logOn;
	}
	
	/**
	 * LogOn starts false, so nothing is logged until setLogOn(true). Tag stays null until setTag
	 * is called.
	 */
	public static void Log(String msg) {
 		if (LogOn) {
 			Log.d(getTag(), msg);
 		}
	}
	
	public static void LogWarning(String msg) {
 		if (LogOn) {
 			Log.w(getTag(), msg);
 		}
	}
	
	public static void LogError(String msg) {
 		if (LogOn) {
 			Log.e(getTag(), msg);
 		}
	}
}
