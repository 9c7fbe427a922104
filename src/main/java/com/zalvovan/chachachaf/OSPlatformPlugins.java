/*
 * Bridges a Unity game to Android: it keeps the host Activity in a static field, keeps a device
 * identifier stored in SharedPreferences, reports the app version, scans installed packages
 * against a list of names, and converts between pixels and density-independent units. Web views
 * and alert dialogs are built inside Runnables posted to the layout found by the "custom_main"
 * resource id, so each UI change runs on that view's thread. Web views are kept in a table keyed
 * by URL. Dialog presses and cancels go back to Unity through UnitySendMessage, using object and
 * method names given by the caller. The static unit helpers reach the activity through
 * CustomUnityPlayerActivity.osPlatform.
 */
package com.zalvovan.chachachaf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class OSPlatformPlugins {
	/**
	 * Static, so all instances and the static helpers share the last activity passed to the
	 * constructor.
	 */
	private static Activity mActivity;
	private final String deviceUniqueIdentifier;
	static boolean isSignIn = false;
	static JSONArray RootJSonArrayObject;
	static JSONObject PurchaseObject;
	static String itemID = null;
	static String rcvAcountSeq = null;
	private static String uniqueID = null;
	int appid = 0;
	int transactionid = 0;
	String productid = null;
	int amount_ = 0;
	String msg = null;
	private Hashtable<String, WebView> webViewList = new Hashtable<String, WebView>();
	String m_PreveSystemAlretDialogEvent = null;
	static String myCn;

	public OSPlatformPlugins(Activity currentActivity) {
		PluginInfo.Log("OSPlatformPlugins called");
		mActivity = currentActivity;
		// getUUID reads mActivity, so it must run after the assignment above.
		deviceUniqueIdentifier = getUUID();

		// getIdentifier yields the resource id, not the string's value, and 0 if no such resource
		// exists.
		appid = mActivity.getResources().getIdentifier("qihoo_sdk_appid", "string", mActivity.getPackageName());
		productid = "test.360";
		amount_ = 400;

		PluginInfo.Log("OSPlatformPlugins called out");
	}

	// 현재 레이아웃을 쿼리한다.
	public RelativeLayout GetCurrentLayout() {
		int customMainId = mActivity.getResources().getIdentifier("custom_main", "id", mActivity.getPackageName());
		return (RelativeLayout) mActivity.findViewById(customMainId);
	}

	/**
	 * The first call stores a random UUID under the preference key, and later calls, even after
	 * restarts, return that stored value. commit writes synchronously, so the value is saved
	 * before it is returned.
	 */
	public String getUUID() {
		SharedPreferences sp = mActivity.getSharedPreferences("CHACHACHA_UNIQUE_ID", Context.MODE_PRIVATE);
		uniqueID = sp.getString("CHACHACHA_UNIQUE_ID", null);
		if (uniqueID == null) {
			uniqueID = UUID.randomUUID().toString();

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("CHACHACHA_UNIQUE_ID", uniqueID);
			editor.commit();
		}

		return uniqueID;
	}

	/**
	 * Returns the manifest versionName, or null when the package lookup throws.
	 */
	public String GetAppVersion() {
		PluginInfo.Log("UnityPlugins.java getAppVersion()");

		String version = null;
		try {
			PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * The key bytes come entirely from Aes; this method only logs and delegates.
	 */
	public byte[] GetSystemSecretKey() {
		PluginInfo.Log("CALL GetSystemSecretKey()");
		Aes aes = new Aes();
		return aes.getSecretKey();
	}

	public Activity getActivity() {
		return mActivity;
	}

	// 핵 체크
	public String CheckHack() {

		PluginInfo.Log("checkHack() in");

		final PackageManager pm = mActivity.getPackageManager();
		// get a list of installed apps.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);

		String[] cheatAppName = { "game_cih", "gamecih", "gamekiller", "game_killer", "Game Guardian", "GameGuardian",
				"Game_Guardian", "cn.maocai.gameki11er", "cn.mc.sq", "eun.jung.jjang", "cn.mc.sq", "com.aqua.gg",
				"wo1al3djqt5ek7.ekdjqt.alwo", "com.saitesoft.gamecheater", };

		// Every installed app is tested against every name in list order with a case-insensitive
		// substring match on process or package name, and the first hit ends the scan. For
		// example, "com.example.GameKiller.app" upper-cases to contain "GAMEKILLER", so
		// "gamekiller" is returned. An empty string means no match.
		for (ApplicationInfo packageInfo : packages) {
			for (String cheatApp : cheatAppName) {

				if (packageInfo.processName.toUpperCase(Locale.getDefault())
						.indexOf(cheatApp.toUpperCase(Locale.getDefault())) != -1
						|| packageInfo.packageName.toUpperCase(Locale.getDefault())
								.indexOf(cheatApp.toUpperCase(Locale.getDefault())) != -1) {

					return cheatApp;
				}
			}
		}

		PluginInfo.Log("checkHack() out Not Check");
		return "";
	}

	/**
	 * Divides by display density and truncates, so 301 pixels at density 2.0 gives 150.
	 */
	public static int DPFromPixel(final int _pixel) {
		final Context _context = CustomUnityPlayerActivity.osPlatform.getActivity().getApplicationContext();
		final float _scale = _context.getResources().getDisplayMetrics().density;
		return (int) (_pixel / _scale);
	}

	/**
	 * Multiplies and truncates, so 150 dp at density 1.5 gives 225 pixels.
	 */
	public static int PixelFromDP(final int DP) {
		final Context _context = CustomUnityPlayerActivity.osPlatform.getActivity().getApplicationContext();
		final float _scale = _context.getResources().getDisplayMetrics().density;
		return (int) (DP * _scale);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void CreateWebView(final int x, final int y, final int width, final int height, final String url) {
		PluginInfo.Log("createWebView()");

		final RelativeLayout layout = GetCurrentLayout();
		// post queues the work on the view's UI thread, so the WebView is created there even when
		// called from another thread.
		layout.post(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {

				WebView wv = new WebView(mActivity);
				// Size and margins are used as given, in pixels; PixelFromDP can convert dp values
				// first.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.setMargins(x, y, 0, 0);
				// 배열에 추가한다.
				WebView old = webViewList.put(url, wv);
				if (old != null) {
					layout.removeView(old);
					old.destroy();
				}
				// Holds only the most recent URL; DestroyWebView clears it whichever URL it
				// removes.
				PluginInfo.WebViewUrl = url;
				layout.addView(wv, params);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				wv.setWebViewClient(new WebViewClientClass());
				wv.loadUrl(url);
			}
		});
	}

	public void DestroyWebView(final String url) {
		PluginInfo.Log("UnityPlugins.java destroyWebView()");

		final RelativeLayout layout = GetCurrentLayout();

		layout.post(new Runnable() {
			@Override
			public void run() {
				// An unknown URL removes nothing but still clears WebViewUrl below.
				WebView wv = webViewList.get(url);
				if (wv != null) {
					layout.removeView(wv);
					wv.destroy();
					webViewList.remove(url);
				}
				PluginInfo.WebViewUrl = null;
			}
		});
	}

	public void SystemAlertDialog(final String title, final String message, final String okButton, final String okReturnObject,
			final String okReturnMethod, final String cancelButton, final String cancelReturnObject, final String cancelReturnMethod) {
		PluginInfo.Log("systemAlertDialog()");

		// Reset on each call so the cancel listener can tell whether a button already sent its
		// message to Unity.
		m_PreveSystemAlretDialogEvent = null;

		final RelativeLayout layout = GetCurrentLayout();

		layout.post(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder alt_bld = new AlertDialog.Builder(mActivity);
				alt_bld.setMessage(message);
				// A null or empty label falls back to "OK".
				alt_bld.setPositiveButton(TextUtils.isEmpty(okButton) ? "OK"
						: okButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (!TextUtils.isEmpty(okReturnObject)
								&& !TextUtils.isEmpty(okReturnMethod)) {
							// Recording the method marks the event as already sent.
							m_PreveSystemAlretDialogEvent = okReturnMethod;
							UnityPlayer.UnitySendMessage(okReturnObject,
									okReturnMethod, "");
						}
						// Dismissed, not cancelled, so that the cancel listener does not report
						// this press as a cancel.
						dialog.dismiss();
					}
				});

				// Without a cancel label no negative button is added, but a cancel such as the
				// back key still reports through the cancel listener.
				if (!TextUtils.isEmpty(cancelButton)) {
					alt_bld.setNegativeButton(cancelButton,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							if (!TextUtils.isEmpty(cancelReturnObject)
									&& !TextUtils
											.isEmpty(cancelReturnMethod)) {
								m_PreveSystemAlretDialogEvent = cancelReturnMethod;
								UnityPlayer.UnitySendMessage(cancelReturnObject, cancelReturnMethod, "");
							}
							// cancel() fires the cancel listener. The field set just above stops
							// that listener from sending the same message a second time.
							dialog.cancel();
						}
					});
				}
				alt_bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						PluginInfo.Log("systemAlertDialog OnCancelListener");
						// Sends the cancel message only when no button has sent one during this
						// dialog and both cancel target names are present.
						if ((m_PreveSystemAlretDialogEvent == null)
								&& (!TextUtils.isEmpty(cancelReturnObject))
								&& (!TextUtils.isEmpty(cancelReturnMethod))) {
							PluginInfo.Log("systemAlertDialog OnCancelListener Send cancelMessage : "
									+ cancelReturnMethod);
							UnityPlayer.UnitySendMessage(cancelReturnObject,
									cancelReturnMethod, "");
						}
					}
				});

				if (!TextUtils.isEmpty(title)) {
					alt_bld.setTitle(title);
				}
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		});
	}

	private class WebViewClientClass extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// "market:" links are handed to any activity that handles them, and all other links
			// load in this same web view. Returning true marks the URL as handled here.
			if (url.startsWith("market:")) {
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}
}
