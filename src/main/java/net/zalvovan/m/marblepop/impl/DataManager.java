package net.zalvovan.m.marblepop.impl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import net.zalvovan.m.marblepop.MarblePop;

import org.json.JSONObject;

/**
 * The popups' local data: the "don't show today" dates, kept per popup URL, and the cached popup files.
 */
public class DataManager {
	/**
	 * A single preferences file, keyed by popup URL, with dates as values.
	 */
	private static final String PREFS_NAME = "MARBLEPOP_TRANSACTIONS";

	/** The date (yyyyMMdd) saved for this popup URL, or "". */
	public static String loadTransactions(Context context, String fileUrl) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(fileUrl, "");
	}

	/** Saves {"date","noticeUrl"}: the popup at noticeUrl is not shown again on that date. */
	public static void saveTransaction(Context context, JSONObject transaction) {
		// commit writes synchronously. A missing noticeUrl or date is stored as "".
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(transaction.optString("noticeUrl"), transaction.optString("date")).commit();
	}

	/** The text of a cached file, or null when it is missing. */
	public static String getFileData(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		// A directory counts as missing.
		if (!file.isFile()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			// Read as UTF-8, whatever the platform default is.
			return new String(in.readAllBytes(), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The same map as MarblePop's settings, not a copy.
	 */
	public static Map<String, String> getCookieMap() {
		return MarblePop.getSettings();
	}
}
