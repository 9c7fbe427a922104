/*
 * Shows the customer-support review prompt and the consult web page over a game activity, and
 * keeps one tracked dialog. showReview asks the server through Network whether the user may
 * review, then shows a two-button prompt; on Review it opens the review link and requests the
 * reward. showConsult opens the server's consult page in a full-screen WebView dialog. Results
 * reach the listener on the UI thread through answer. close dismisses the tracked dialog before a
 * new one replaces it, and onDestroy calls close as well.
 */
package net.zalvovan.m.customersupport.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import net.zalvovan.m.Session;
import net.zalvovan.m.billing.raven.network.crypto.CipherOption;
import net.zalvovan.m.customersupport.CustomerSupport;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.listener.CustomerSupportListener;

import org.json.JSONObject;

/**
 * Customer support: the month's review event and the one-to-one consult page.
 * Parameters: "sdkServer" (the customer-support server), "userKey", "gameCode" (default: Session's),
 * "channel" (CustomerSupport.Channel), "cipherOption" (a CipherOption, for channels other than "0"),
 * "googlePayExtraData" (channel "1"), "page" and "consultType" (CustomerSupport.ConsultType) of the consult view, and
 * "isDebug".
 */
public class CustomerSupportImpl {
	private static final String DOMAIN = "NETMARBLES_SDK";
	/**
	 * One shared instance, so every caller uses the same openDialog slot.
	 */
	private static final CustomerSupportImpl instance = new CustomerSupportImpl();

	/**
	 * The dialog this object last opened; close dismisses it before another is shown.
	 */
	private Dialog openDialog;

	public static CustomerSupportImpl getInstance() {
		return instance;
	}

	/**
	 * A missing key gives the default, and any other value is used through its toString, so a
	 * Boolean true becomes "true".
	 */
	private static String text(Map<String, Object> params, String key, String defaultValue) {
		Object value = params.get(key);
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * Delivers the result on the UI thread; a null listener makes the call do nothing.
	 */
	private static void answer(Activity activity, final CustomerSupportListener listener, final Result result) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onCompleted(result);
				}
			}
		});
	}

	/** Asks the server whether the user may still review; if so, shows the event and records the review. */
	public void showReview(final Activity activity, Map<String, Object> params, final CustomerSupportListener listener) {
		final String sdkServer = text(params, "sdkServer", null);
		// Without a server address no request is made, and the listener gets INVALID_PARAM at
		// once.
		if (sdkServer == null) {
			answer(activity, listener, new Result(DOMAIN, Result.INVALID_PARAM, "sdkServer is missing"));
			return;
		}
		final String userKey = text(params, "userKey", "");
		final String gameCode = text(params, "gameCode", Session.getGameCode());
		final String channel = text(params, "channel", CustomerSupport.Channel.ZalvovanS);
		// The option is cast as is, so a value of another type throws ClassCastException here.
		final CipherOption option = (CipherOption) params.get("cipherOption");
		final String extraData = text(params, "googlePayExtraData", "");
		// Debug is on only when the value reads "true", ignoring case.
		final boolean isDebug = Boolean.parseBoolean(text(params, "isDebug", "false"));
		Network.requestGoodReview(sdkServer, userKey, gameCode, channel, option, "showReview", isDebug, new NetworkListener() {
			@Override
			public void onCompleted(Result result, final JSONObject response) {
				// A failed request passes its own result to the listener unchanged.
				if (!result.isSuccess()) {
					answer(activity, listener, result);
					return;
				}
				// A missing or false reviewable flag ends with INVALID_STATE and the server's
				// message, or with "Already reviewed" when the server sent no message.
				if (!response.optBoolean("reviewable")) {
					answer(activity, listener, new Result(DOMAIN, Result.INVALID_STATE, response.optString("message", "Already reviewed")));
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Any prompt or consult page still open is dismissed, so openDialog never
						// loses track of a showing dialog.
						close();
						// The prompt can't be cancelled, so the listener hears from one of its two
						// buttons.
						openDialog = new AlertDialog.Builder(activity)
								.setMessage(response.optString("message"))
								.setPositiveButton("Review", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The review link opens only when the server sent one; the
										// reward is requested either way.
										if (response.has("reviewUrl")) {
											activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.optString("reviewUrl"))));
										}
										// The reward call's result, success or failure, is what
										// the listener finally gets; the reward body is not read.
										Network.requestRewardGoodReview(sdkServer, userKey, gameCode, channel, option, "showReview", extraData,
												isDebug, new NetworkListener() {
													@Override
													public void onCompleted(Result result, JSONObject reward) {
														answer(activity, listener, result);
													}
												});
									}
								})
								.setNegativeButton("Later", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										answer(activity, listener, new Result(DOMAIN, Result.USER_CANCELED, "Review later"));
									}
								})
								.setCancelable(false)
								.show();
					}
				});
			}
		});
	}

	/** Opens the consult page of the customer-support server; the listener hears when it closes. */
	public void showConsult(final Activity activity, Map<String, Object> params, final CustomerSupportListener listener) {
		String sdkServer = text(params, "sdkServer", null);
		if (sdkServer == null) {
			answer(activity, listener, new Result(DOMAIN, Result.INVALID_PARAM, "sdkServer is missing"));
			return;
		}
		// The page address is the server plus "/consult", with page, consultType, gameCode and
		// userKey added as encoded query parameters; with no params given, page is "consult" and
		// userKey is empty.
		final String url = Uri.parse(sdkServer + "/consult").buildUpon()
				.appendQueryParameter("page", text(params, "page", "consult"))
				.appendQueryParameter("consultType", text(params, "consultType", CustomerSupport.ConsultType.Mobile))
				.appendQueryParameter("gameCode", text(params, "gameCode", Session.getGameCode()))
				.appendQueryParameter("userKey", text(params, "userKey", "")).build().toString();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				close();
				WebView webView = new WebView(activity);
				// JavaScript is on for the consult page, and the plain WebViewClient keeps link
				// loads inside this WebView instead of handing them to a browser.
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient());
				openDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				openDialog.setContentView(webView);
				// Any dismissal reports OK to the listener, including one caused by close from a
				// later call or by onDestroy.
				openDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						answer(activity, listener, new Result(DOMAIN, Result.OK, "Consult closed"));
					}
				});
				openDialog.show();
				webView.loadUrl(url);
			}
		});
	}

	private void close() {
		// isShowing keeps dismiss from running on a dialog already gone; the slot is cleared
		// either way.
		if (openDialog != null && openDialog.isShowing()) {
			openDialog.dismiss();
		}
		openDialog = null;
	}

	/**
	 * No result is awaited here, because this class starts the review link with startActivity, not
	 * for a result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Dismisses any open prompt or consult page; a consult page closed this way still reports to
	 * its listener.
	 */
	public void onDestroy() {
		close();
	}
}
