/*
 * Builds event log records and passes them to Manager.sendZalvovanLog. Each event helper fills a
 * description map with its own fields, or passes null. It then calls makeGameLog with a log id
 * (ACCOUNT, APP_STATUS, GAME_START, PROFILE or COMMUNITY) and a detail number; together the two
 * identify the event. makeGameLog wraps the description in an envelope and adds common fields:
 * timestamp, device OS, game code, tracking id, app version and locale. getAppVersion supplies the
 * version from the package manager.
 */
package net.zalvovan.m.platform.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.m.log.NMLog;

/**
 * Zalvovan Log
 */
public class ZalvovanLog
{
	// GS 로그 ID
	// Account
	public static final int ACCOUNT = 1; 
	// App Status
	public static final int APP_STATUS = 4;

	// Game Start
	public static final int GAME_START = 3; 

	// Profile
	public static final int PROFILE = 100; 
	// Community
	public static final int COMMUNITY = 101; 
	// Promotion
	public static final int PROMOTION = 102; 
	// Push
	public static final int PUSH = 103; 


	/**
	 * 게임 시작
	 */
	public static void gameStart( Context context, String channelName)
	{
		// Records the device model and OS release next to the channel, logged as GAME_START detail
		// 1.
		Map<String, Object> logDesc = new HashMap<String, Object>();
		String modelName = android.os.Build.MODEL;
		String osVersion = android.os.Build.VERSION.RELEASE;
		logDesc.put("DeviceOSVersion", osVersion);
		logDesc.put("DeviceModel", modelName);
		logDesc.put("ChannelCode", channelName);
		Map<String, Object> log = makeGameLog(context, GAME_START, 1, logDesc);
		Manager.sendZalvovanLog(context, log);
	}


	/**
	 * 백그라운드 전환
	 */
	public static void backGround(Context context)
	{
		// A null description still gets the common fields, because makeGameLog substitutes an
		// empty map. Detail 1 is background and detail 2, in foreGround, is foreground.
		Map<String, Object> log = makeGameLog(context, APP_STATUS, 1, null);
		Manager.sendZalvovanLog(context, log);
	}


	/**
	 * 포그라운드 전환
	 */
	public static void foreGround(Context context)
	{
		Map<String, Object> log = makeGameLog(context, APP_STATUS, 2, null);
		Manager.sendZalvovanLog(context, log);
	}


	public static void background( Context context, String channelName)
	{
		// Produces the same log id, detail id and fields as gameStart. It is not the APP_STATUS
		// record that backGround(Context) sends.
		Map<String, Object> logDesc = new HashMap<String, Object>();
		String modelName = android.os.Build.MODEL;
		String osVersion = android.os.Build.VERSION.RELEASE;
		logDesc.put("DeviceOSVersion", osVersion);
		logDesc.put("DeviceModel", modelName);
		logDesc.put("ChannelCode", channelName);
		Map<String, Object> log = makeGameLog(context, GAME_START, 1, logDesc);
		Manager.sendZalvovanLog(context, log);
	}


	/**
	 * 로그인 성공
	 */
	public static void signIn(Context context, String channelName)
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		String modelName = android.os.Build.MODEL;
		String osVersion = android.os.Build.VERSION.RELEASE;
		logDesc.put("DeviceOSVersion", osVersion);
		logDesc.put("DeviceModel", modelName);
		logDesc.put("ChannelCode", channelName);
		// ACCOUNT detail 2. signOut, unregister and signUp use details 3, 4 and 5, setUser uses 7
		// and persistedSignIn uses 100.
		Map<String, Object> log = makeGameLog(context, ACCOUNT, 2, logDesc);
		Manager.sendZalvovanLog(context, log);
	}
	
	
	/**
	 * 로그아웃
	 */
	public static void signOut(Context context)
	{
		Map<String, Object> log = makeGameLog(context, ACCOUNT, 3, null);
		Manager.sendZalvovanLog(context, log);
	}


	/**
	 * 회원탈퇴
	 */
	public static void unregister(Context context)
	{
		Map<String, Object> log = makeGameLog(context, ACCOUNT, 4, null);
		Manager.sendZalvovanLog(context, log);
	}


	/**
	 * 회원가입
	 */
	public static void signUp(Context context)
	{
		// Unlike signIn, there is no channel parameter, so no ChannelCode key is added.
		Map<String, Object> logDesc = new HashMap<String, Object>();
		String modelName = android.os.Build.MODEL;
		String osVersion = android.os.Build.VERSION.RELEASE;
		logDesc.put("DeviceOSVersion", osVersion);
		logDesc.put("DeviceModel", modelName);
		Map<String, Object> log = makeGameLog(context, ACCOUNT, 5, logDesc);
		Manager.sendZalvovanLog(context, log);
	}


	/**
	 * 연동 상태 조회
	 */
	public static void getUserLinkedState(Context context, int buddyCnt, boolean isMobileNumber, boolean isEmailId, boolean isFacebookId)
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("Buddy_CNT", buddyCnt);
		// The booleans are stored as the integers 1 and 0 rather than as Boolean values, so true
		// becomes 1.
		logDesc.put("IsMobileNumber", isMobileNumber ? 1 : 0 );
		logDesc.put("IsEmailId", isEmailId ? 1 : 0);
		logDesc.put("IsFacebookId", isFacebookId ? 1 : 0);
		Map<String, Object> log = makeGameLog(context, ACCOUNT, 6, logDesc);
		Manager.sendZalvovanLog(context, log);
	}

	/**
	 * 연동 이벤트 완료
	 */
	public static void setUser(Context context, int type)
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		// The type is passed through unchanged, under the key "Type".
		logDesc.put("Type", type);
		Map<String, Object> log = makeGameLog(context, ACCOUNT, 7, logDesc);
		Manager.sendZalvovanLog(context, log);
	}

	/**
	 * 자동로그인
	 */
	public static void persistedSignIn(Context context, String channelName)
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		String modelName = android.os.Build.MODEL;
		String osVersion = android.os.Build.VERSION.RELEASE;
		logDesc.put("DeviceOSVersion", osVersion);
		logDesc.put("DeviceModel", modelName);
		logDesc.put("ChannelCode", channelName);
		Map<String, Object> log = makeGameLog(context, ACCOUNT, 100, logDesc);
		Manager.sendZalvovanLog(context, log);
	}

	/**
	 * 내정보 호출
	 */
	public static void getUser(Context context, String channelName)
	{
		// PROFILE detail 1. access, setNickname and getUserList use details 2, 3 and 4.
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("ChannelCode", channelName);
		Map<String, Object> log = makeGameLog(context, PROFILE, 1, logDesc);
		Manager.sendZalvovanLog(context, log);
	}

	/**
	 * 접속통계
	 */
	public static void access(Context context)
	{
		Map<String, Object> log = makeGameLog(context, PROFILE, 2, null);
		Manager.sendZalvovanLog(context, log);
	}
	
	/**
	 * 닉네임 설정
	 */
	public static void setNickname(Context context)
	{
		Map<String, Object> log = makeGameLog(context, PROFILE, 3, null);
		Manager.sendZalvovanLog(context, log);
	}

	/**
	 * 사용자 정보 조회
	 */
	public static void getUserList(Context context, int type)
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("Type", type);
		Map<String, Object> log = makeGameLog(context, PROFILE, 4, logDesc);
		Manager.sendZalvovanLog(context, log);
	}


	public static void getBuddyList(Context context, int buddyCount, int unplayedBuddyCount, String channelName)
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		// The two counts go under separate keys for played and unplayed buddies. The record is
		// COMMUNITY detail 1.
		logDesc.put("PlayBuddy_CNT", buddyCount );
		logDesc.put("UnplayBuddy_CNT", unplayedBuddyCount );
		logDesc.put("ChannelCode", channelName);
		Map<String, Object> log = makeGameLog(context, COMMUNITY, 1, logDesc);
		Manager.sendZalvovanLog(context, log);
	}

	public static void sendMessage( Context context, String toUserIndex, String executeUri , String channelName)
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("ReceiverId", toUserIndex );
		logDesc.put("ChannelCode", channelName);
		// ExecuteUri is added only for a non-null URI and is URL-encoded as UTF-8, so "a b&c" is
		// stored as "a+b%26c". UTF-8 is a required Java charset, so the catch branch is not
		// expected to run; if it did, the key would be left out and the log still sent.
		if( executeUri != null )
		{
			try {
				String encodingExecuteUri = URLEncoder.encode(executeUri, "UTF-8");
				logDesc.put("ExecuteUri", encodingExecuteUri);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Map<String, Object> log = makeGameLog(context, COMMUNITY, 2, logDesc);
		Manager.sendZalvovanLog(context, log);
	}

	public static void postStory( Context context, String channelName )
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("ChannelCode", channelName);
		Map<String, Object> log = makeGameLog(context, COMMUNITY, 3, logDesc);
		Manager.sendZalvovanLog(context, log);
	}

	public static void getExecuteUri( Context context, String executeUri )
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		// Same encoding rule as sendMessage. With a null URI the record, COMMUNITY detail 4,
		// carries only the common fields.
		if( executeUri != null ) {
			try {
				String encodingExecuteUri = URLEncoder.encode(executeUri, "UTF-8");
				logDesc.put("ExecuteUri", encodingExecuteUri);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Map<String, Object> log = makeGameLog(context, COMMUNITY, 4, logDesc);
		Manager.sendZalvovanLog(context, log);
	}

	public static void addBuddy( Context context, int cnt)
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		// The count is stored under "Type", not under a count key. The record is COMMUNITY detail
		// 5.
		logDesc.put("Type", cnt );
		Map<String, Object> log = makeGameLog(context, COMMUNITY, 5, logDesc);
		Manager.sendZalvovanLog(context, log);
	}


	public static void getInviteList(Context context, int inviteCount )
	{
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("Invite_CNT", inviteCount );
		Map<String, Object> log = makeGameLog(context, COMMUNITY, 6, logDesc);
		Manager.sendZalvovanLog(context, log);
	}

	/**
	 * 넷마블 게임로그 Map을 생성한다.
	 * 
	 * @param context
	 *            App Context
	 * @param i_logId
	 *            logId
	 * @param i_logDetailId
	 *            logDetailId
	 * @param i_logDes
	 *            logDescription
	 */
	@SuppressLint("SimpleDateFormat")
	public static Map<String, Object> makeGameLog(Context context, int i_logId, int i_logDetailId, Map<String, Object> i_logDes)
	{
		// The envelope holds I_LogId, I_LogDetailId, I_PCSeq fixed at 0, and I_GameCode fixed at
		// the literal "netmarbles". The description's GameCode instead comes from
		// Manager.getGameCode().
		Map<String, Object> log = new HashMap<String, Object>();
		log.put("I_LogId", i_logId);
		log.put("I_LogDetailId", i_logDetailId);
		log.put("I_PCSeq", 0);
		log.put("I_GameCode", "netmarbles");
		// logDes
		Map<String, Object> logDes;
		// A caller's map is used in place rather than copied, so the keys added below also appear
		// in the caller's map. A map reused across calls keeps its earlier Now.
		if (i_logDes == null)
			logDes = new HashMap<String, Object>();
		else
			logDes = i_logDes;
		// add Now
		if (!logDes.containsKey("Now")) {
			// Now is filled only when the caller did not supply it. It uses the current time in
			// the default time zone on a 24-hour clock, and a new formatter is made on each call
			// instead of one shared instance.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = df.format(Calendar.getInstance().getTime());
			logDes.put("Now", date);
		}
		// add DeviceOs
		logDes.put("DeviceOS", 0);

		// add GameCode
		logDes.put("GameCode", Manager.getGameCode());
		// add TID
		logDes.put("TID", NMLog.getTrackingId());
		// add GameVersion
		logDes.put("GameVersion", getAppVersion(context));
		// add DeviceLocale
		String locale = Locale.getDefault().toString();
		// Locale.toString joins language and country with an underscore, as in "ko_KR".
		logDes.put("DeviceLocale", locale);
		// add logdes to Map
		log.put("I_LogDes", logDes);

		// Returns a two-level map, with the description nested under I_LogDes.
		return log;
	}

	public static String getAppVersion(Context context)
	{
		String version = null;
		if (context == null) {
			// A null context returns null without touching the package manager, and that null
			// becomes GameVersion in makeGameLog.
			return version;
		}

		try {
			// Looks up the application's own package with flags 0 and reads versionName. If the
			// package is not found, the stack trace is printed and null is returned.
			PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}


}
