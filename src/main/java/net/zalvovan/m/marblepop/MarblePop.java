/*
 * Runs the in-game popup service through static state tied to one game activity. create stores the
 * activity and a copy of the caller's settings, then waits for Session to be ready and reads the
 * popup server address from Session's constants. From that server it loads the notice URLs, game
 * URL, market type and popup list, and downloads image popups into the files folder first.
 * showNotice and showWebView fail through the callback before a create succeeds and after
 * onDestroy; otherwise they build their dialog on the UI thread. getSettings hands the create
 * settings to other classes.
 */
package net.zalvovan.m.marblepop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.marblepop.impl.NoticeDialog;
import net.zalvovan.m.marblepop.impl.WebViewDialog;
import net.zalvovan.m.platform.api.Result;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The popup service: fetches the game's notice and popup settings from the popup server, caches the image
 * popups in the files folder, and shows the notice, popup and exit dialogs over the game's activity.
 */
public class MarblePop {
	/**
	 * The kind of view a CallbackMarblePop call is about.
	 */
	public enum ViewType { TYPE_NOTICE, TYPE_POPUP }

	public enum WebViewType { FULL_SCREEN, SUB_SCREEN }

	public enum WebViewDefaultImage { BLACK, WHITE }

	private static final String DOMAIN = "NETMARBLES_SDK";
	/** The game's constant that holds the popup server's address. */
	private static final String POPUP_URL = "popup_url";
	/**
	 * Translucent theme without a title bar, used for the notice and popup dialogs.
	 */
	private static final int THEME = android.R.style.Theme_Translucent_NoTitleBar;

	private static Activity activity;
	/**
	 * Copy of the create settings; it is also the form sent to the popup server, and getUserKey
	 * reads its "userKey" entry.
	 */
	private static Map<String, String> settings = new HashMap<String, String>();
	/**
	 * True only from a create whose server reply was parsed until the next create or onDestroy.
	 */
	private static boolean created;
	private static JSONObject noticeUrls;
	private static String gameUrl;
	private static String marketType;
	/**
	 * Every popup entry from the last successful create, image popups included, in server order.
	 */
	private static ArrayList<JSONObject> popups = new ArrayList<JSONObject>();

	private static NoticeDialog noticeDialog;
	private static WebViewDialog webViewDialog;
	private static Dialog exitDialog;

	private static String noticeTitleText;
	private static String noticeTitleColor;
	private static WebViewDefaultImage webViewDefaultImage;
	private static String webViewText;
	private static String moreGameLinkUrl;

	public static void create(final Activity gameActivity, Map<String, String> user, final MarblePopCreateListener listener) {
		activity = gameActivity;
		// The map is copied, so later changes by the caller don't reach the request or the
		// cookies.
		settings = new HashMap<String, String>(user);
		// Reset first, so the show calls fail while a new create is pending or after it fails.
		created = false;
		Session.initialize(gameActivity, new Session.StatusCallback() {
			@Override
			public void onChanged(int status, int type) {
				String url = Session.getConstants(POPUP_URL);
				// A status type below STATUS_READY or a missing popup_url constant ends create; a
				// status of 0 is reported as INVALID_STATE, and any other status as itself.
				if (type < Session.STATUS_READY || url == null) {
					listener.onCreate(new Result(DOMAIN, status == 0 ? Result.INVALID_STATE : status, "Session is not ready"));
					return;
				}
				new HttpConnector(url).execute(gameActivity, settings, new HttpConnector.HttpCallback() {
					@Override
					public void onReceive(int errorCode, String data) {
						// A non-zero error code from the connector becomes the result code, with
						// the reply text in the message.
						if (errorCode != 0) {
							listener.onCreate(new Result(DOMAIN, errorCode, "Popup server error: " + data));
							return;
						}
						try {
							JSONObject config = new JSONObject(data);
							ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
							JSONArray list = config.optJSONArray("popups");
							// A missing "popups" array is treated as empty.
							for (int i = 0; list != null && i < list.length(); i++) {
								JSONObject entry = list.getJSONObject(i);
								// An entry whose webViewTypeCd is "0" is an image popup, and its
								// files are cached before the entry is kept; a failed download
								// sends the whole create to the catch with EXCEPTION_OCCURE.
								if ("0".equals(entry.optString("webViewTypeCd"))) {
									cacheImagePopup(gameActivity, entry.getString("fileUrl"));
								}
								entries.add(entry);
							}
							// The fields are assigned only after every entry has been handled, so
							// a failure leaves the earlier values in place while created stays
							// false.
							noticeUrls = config.optJSONObject("noticeUrl");
							gameUrl = config.optString("gameUrl");
							// Falls back to "google" when the reply has no marketType key.
							marketType = config.optString("marketType", "google");
							popups = entries;
							created = true;
							listener.onCreate(new Result(DOMAIN, Result.OK, "Success"));
						} catch (Exception e) {
							listener.onCreate(new Result(DOMAIN, Result.EXCEPTION_OCCURE, e.toString()));
						}
					}
				});
			}
		});
	}

	/** Saves an image popup's HTML (through its temp name) and every image it shows in the files folder. */
	private static void cacheImagePopup(Context context, String fileUrl) throws IOException {
		// The HTML is first written under its name plus "temp", e.g. "a.htmltemp", and renamed to
		// "a.html" only after the download has been written in full.
		String html = new String(download(context, fileUrl, fileName(fileUrl) + "temp"), "UTF-8");
		new File(context.getFilesDir(), fileName(fileUrl) + "temp").renameTo(new File(context.getFilesDir(), fileName(fileUrl)));
		// The lookbehind finds each double-quoted img src, so <img src="x/b.png"> yields
		// "x/b.png", which is saved as "b.png".
		Matcher images = Pattern.compile("(?<=<img src=\")[^\"]*").matcher(html);
		while (images.find()) {
			download(context, images.group(), fileName(images.group()));
		}
	}

	private static byte[] download(Context context, String url, String name) throws IOException {
		HttpResponse response = new HttpConnector(url, "GET").execute((Map<String, String>) null);
		// Any status other than 200 fails the download, with the URL and the status line in the
		// message.
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException(url + ": " + response.getStatusLine());
		}
		// The whole body is held in memory, written to the files folder under the given name, and
		// returned.
		byte[] bytes = EntityUtils.toByteArray(response.getEntity());
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
			out.write(bytes);
		}
		return bytes;
	}

	private static String fileName(String url) {
		// The name is the last part after a slash, so "a/b/c.png" gives "c.png"; because split
		// drops trailing empty parts, "a/b/" gives "b".
		String[] parts = url.split("/");
		return parts[parts.length - 1];
	}

	/** Index 1 is the intro notice, 2 the in-game notice. */
	public static void showNotice(int index, final CallbackMarblePop callback) {
		// The index is used as a string key, so 1 reads noticeUrl["1"]; a missing key gives null
		// and the call fails.
		final String url = noticeUrls == null ? null : noticeUrls.optString(String.valueOf(index), null);
		// The activity is read once, so the UI-thread task uses it even if onDestroy clears the
		// field meanwhile.
		final Activity current = activity;
		if (!created || current == null || url == null) {
			callback.onFailed(ViewType.TYPE_NOTICE);
			return;
		}
		current.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The field holds the newest notice dialog so that onPause and onDestroy can reach
				// it.
				noticeDialog = new NoticeDialog(current, 0, THEME, url, gameUrl, callback);
				noticeDialog.show();
			}
		});
	}

	public static void showWebView(final int location, final WebViewType type, final CallbackMarblePop callback) {
		final Activity current = activity;
		if (!created || current == null) {
			callback.onFailed(ViewType.TYPE_POPUP);
			return;
		}
		current.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog gets the full popup list together with the location and screen type;
				// the field lets onPause and onDestroy reach it.
				webViewDialog = new WebViewDialog(current, 0, location, type, THEME, popups, gameUrl, callback);
				webViewDialog.open();
			}
		});
	}

	/** The exit popup: Exit runs the game's listener, Cancel closes, and "More games" opens the link when one is set. */
	public static void showExit(final Activity gameActivity, final View.OnClickListener exitListener) {
		// An exit dialog already open is dismissed first, so only the newest one is tracked.
		closeExit();
		AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity)
				.setMessage("Do you want to exit the game?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The game's listener receives the view of the clicked button.
						exitListener.onClick(((AlertDialog) dialog).getButton(which));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the tracked reference so a later closeExit has nothing left to
						// dismiss.
						closeExit();
					}
				});
		// The More games button appears only if a link was set before showExit is called.
		if (moreGameLinkUrl != null) {
			builder.setNeutralButton("More games", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gameActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreGameLinkUrl)));
				}
			});
		}
		exitDialog = builder.show();
	}

	public static void closeExit() {
		// Does nothing when no exit dialog is tracked.
		if (exitDialog != null) {
			exitDialog.dismiss();
			exitDialog = null;
		}
	}

	public static void onPause() {
		// Only dialogs still showing are told to pause.
		if (noticeDialog != null && noticeDialog.isShowing()) {
			noticeDialog.onPause();
		}
		if (webViewDialog != null && webViewDialog.isShowing()) {
			webViewDialog.onPause();
		}
	}

	/** Closes every open dialog and releases the service; later show calls fail until the next create. */
	public static void onDestroy() {
		if (noticeDialog != null && noticeDialog.isShowing()) {
			noticeDialog.dismiss();
		}
		if (webViewDialog != null && webViewDialog.isShowing()) {
			webViewDialog.dismiss();
		}
		closeExit();
		// The references are cleared so the next create starts without the old dialogs or
		// activity.
		noticeDialog = null;
		webViewDialog = null;
		created = false;
		activity = null;
	}

	public static void setNoticeTitleText(String text) {
		noticeTitleText = text;
	}

	public static void setNoticeTitleColor(String color) {
		noticeTitleColor = color;
	}

	public static void setWebViewDefaultImage(WebViewDefaultImage image) {
		webViewDefaultImage = image;
	}

	public static void setWebViewText(String text) {
		webViewText = text;
	}

	public static void setExitPopupMoreGameButtonLinkUrl(String url) {
		moreGameLinkUrl = url;
	}

	/**
	 * The game code comes from Session, not from the create settings.
	 */
	public static String getZalvovanGameCode() {
		return Session.getGameCode();
	}

	/**
	 * null until a create succeeds; after that it is the server's value or "google".
	 */
	public static String getMarketType() {
		return marketType;
	}

	/**
	 * null before create, or when the caller gave no "userKey".
	 */
	public static String getUserKey() {
		return settings.get("userKey");
	}

	/** The create() settings, which DataManager hands out as cookies. */
	public static Map<String, String> getSettings() {
		// Returns the map itself, not a copy, so callers share it with getUserKey.
		return settings;
	}
}
