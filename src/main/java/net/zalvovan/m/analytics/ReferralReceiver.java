package net.zalvovan.m.analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Store links that carry where an install came from, as the store's referrer parameter.
 */
public class ReferralReceiver {
	public static String makeReferralUrl(String source, String url, String medium, String seq, String fromGameCode,
			String toGameCode, String packageName) throws UnsupportedEncodingException {
		// Only the whole referrer is encoded, once, so it stays one parameter value:
		// "utm_source=a&utm_medium=b..." becomes "utm_source%3Da%26utm_medium%3Db...".
		String referrer = "utm_source=" + source + "&utm_medium=" + medium + "&utm_campaign=" + seq
				+ "&utm_content=" + fromGameCode + "_" + toGameCode;
		// Joins with & when the URL already has a query, else with ?.
		return url + (url.contains("?") ? "&" : "?") + "referrer=" + URLEncoder.encode(referrer, "UTF-8");
	}
}
