package net.zalvovan.m.push.gcm.impl;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.m.log.NMLog;

/**
 * The push's game-log record (log id 103): a push that the user opened.
 */
public class ZalvovanLog {
	private static final int PUSH = 103;
	private static final int RECEIVED_PUSH_EXECUTE = 1;

	public static void receivedPushExecute(Context context, String gameCode, String userKey, long pushId, long csId, long hId, long sId) {
		Map<String, Object> des = new HashMap<String, Object>();
		des.put("Now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		des.put("GameCode", gameCode);
		des.put("TID", NMLog.getTrackingId());
		des.put("DeviceOS", 0);
		des.put("PushId", pushId);
		des.put("CsId", csId);
		des.put("HId", hId);
		des.put("SId", sId);
		Map<String, Object> log = new HashMap<String, Object>();
		log.put("I_LogId", PUSH);
		log.put("I_LogDetailId", RECEIVED_PUSH_EXECUTE);
		log.put("I_PCSeq", 0);
		log.put("I_GameCode", "netmarbles");
		log.put("I_ChannelUserId", userKey == null ? "" : userKey);
		log.put("I_ConnectIP", "0");
		log.put("I_LogDes", des);
		NMLog.sendGameLog(context, log);
	}
}
