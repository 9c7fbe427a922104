/*
 * Sends the popup service's game-log records, all under promotion log id 102 with one detail id
 * per event. Each public method fills in its event's fields and calls send. send builds the record
 * through the platform ZalvovanLog, adds the user key from MarblePop and a fixed connect IP of
 * "0", and passes the record to NMLog.
 */
package net.zalvovan.m.marblepop.impl;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.Session;
import net.zalvovan.m.log.NMLog;
import net.zalvovan.m.marblepop.MarblePop;

/**
 * The popup's game-log records (log id 102, promotion): notice and popup views shown, clicked and closed.
 */
public class ZalvovanLog {
	private static final int PROMOTION = 102;
	/**
	 * Detail ids 1 to 3 are a notice shown, clicked and closed; 4 to 6 are the same events for
	 * popups.
	 */
	private static final int SHOW_NOTICE = 1;
	private static final int CLICK_NOTICE = 2;
	private static final int CLOSE_NOTICE = 3;
	private static final int SHOW_POPUP = 4;
	private static final int CLICK_POPUP = 5;
	private static final int CLOSE_POPUP = 6;

	/**
	 * The show events take the application context from Session instead of from the caller.
	 */
	public static void showNoticeView() {
		send(Session.getApplicationContext(), SHOW_NOTICE, new HashMap<String, Object>());
	}

	public static void clickNoticeView(Context context, int noticeSeq) {
		Map<String, Object> des = new HashMap<String, Object>();
		des.put("NoticeSeq", noticeSeq);
		send(context, CLICK_NOTICE, des);
	}

	public static void closeNoticeView(Context context) {
		send(context, CLOSE_NOTICE, new HashMap<String, Object>());
	}

	public static void showPopupView() {
		send(Session.getApplicationContext(), SHOW_POPUP, new HashMap<String, Object>());
	}

	public static void clickPopupView(Context context, int location, int seq, int csId, long hId, long sId) {
		send(context, CLICK_POPUP, popup(location, seq, csId, hId, sId));
	}

	public static void closePopupView(Context context, int location, int seq, int csId, long hId, long sId) {
		send(context, CLOSE_POPUP, popup(location, seq, csId, hId, sId));
	}

	/**
	 * The click and close records of a popup carry the same five fields.
	 */
	private static Map<String, Object> popup(int location, int seq, int csId, long hId, long sId) {
		Map<String, Object> des = new HashMap<String, Object>();
		des.put("Location", location);
		des.put("PopupSeq", seq);
		des.put("CsId", csId);
		des.put("HId", hId);
		des.put("SId", sId);
		return des;
	}

	private static void send(Context context, int detailId, Map<String, Object> des) {
		// Nothing is sent without a context, e.g. when Session returns no application context.
		if (context == null) {
			return;
		}
		Map<String, Object> log = net.zalvovan.m.platform.manager.ZalvovanLog.makeGameLog(context, PROMOTION, detailId, des);
		// An absent user key is sent as an empty string rather than left out.
		log.put("I_ChannelUserId", MarblePop.getUserKey() == null ? "" : MarblePop.getUserKey());
		log.put("I_ConnectIP", "0");
		NMLog.sendGameLog(context, log);
	}
}
