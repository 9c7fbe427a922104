/*
 * Builds and sends the game log for a push the user opened. The ids go into a description map, the
 * platform manager builds the log, and the channel user and IP fields are set before NMLog sends
 * it.
 */
package net.zalvovan.m.push.gcm.impl;

import android.content.Context;

import java.util.HashMap;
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
		des.put("PushId", pushId);
		des.put("CsId", csId);
		des.put("HId", hId);
		des.put("SId", sId);
		Map<String, Object> log = net.zalvovan.m.platform.manager.ZalvovanLog.makeGameLog(context, PUSH, RECEIVED_PUSH_EXECUTE, des);
		des.put("GameCode", gameCode);
		// A null user key is sent as an empty string, never as null.
		log.put("I_ChannelUserId", userKey == null ? "" : userKey);
		log.put("I_ConnectIP", "0");
		NMLog.sendGameLog(context, log);
	}
}
