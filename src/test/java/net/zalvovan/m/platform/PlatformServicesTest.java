/*
 * Robolectric tests that drive the MobilePlatform API from a signed-in Activity against a
 * StandInServer and check popups, web pages, customer support, review, hack-tool detection, push
 * settings and game logs. Before each test, setUp resets Sdk, starts the server, builds an
 * Activity, initializes the platform and signs in, keeping the returned user key. tearDown shuts
 * down the game, the platform and the server, in that order. Callback values are caught in
 * AtomicReference objects or synchronized lists, and Sdk.await polls them until they appear, so no
 * assertion runs before its callback has fired.
 */
package net.zalvovan.m.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import host.StandInServer;
import net.zalvovan.m.Sdk;
import net.zalvovan.m.marblepop.MarblePop;
import net.zalvovan.m.platform.api.MobilePlatform;
import net.zalvovan.m.platform.api.Popup;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.listener.ShowCouponListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The platform's popups, pages and services, as a signed-in game calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformServicesTest {
	private StandInServer server;
	private Activity activity;
	/**
	 * Key from the sign-in in setUp; tests compare it with MarblePop's key, page URLs and log
	 * batches.
	 */
	private String userKey;

	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		server = StandInServer.start();
		// Robolectric's setup() takes the activity through create, start and resume, so the
		// platform is initialized with a resumed Activity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Sdk.initializePlatform(activity);
		AtomicReference<String> signed = new AtomicReference<String>();
		MobilePlatform.signIn(activity, (result, key) -> signed.set(key));
		// Sdk.await returns the value once the sign-in callback has set it, so every test starts
		// signed in.
		userKey = Sdk.await(signed);
	}

	@After
	public void tearDown() {
		MarblePop.onDestroy();
		MobilePlatform.destroy(activity);
		StandInServer.stop();
	}

	/**
	 * Assumes the dialog's content view holds the WebView as its first child; any other layout
	 * fails with a ClassCastException. The URL comes from the Robolectric shadow's record of the
	 * last loadUrl.
	 */
	private static String page(Dialog dialog) {
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void popupOpensNoticeWebViewsAndExitForTheSignedInUser() throws Exception {
		AtomicReference<Result> created = new AtomicReference<Result>();
		Popup popup = MobilePlatform.createPopup(activity, true, created::set);
		assertTrue(Sdk.await(created).isSuccess());
		// Creating the popup also hands the signed-in key to the game side, so MarblePop reports
		// the same key.
		assertEquals(userKey, MarblePop.getUserKey());
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		Popup.ShowViewListener listener = new Popup.ShowViewListener() {
			public void onOpened(Popup.ViewType type) { events.add("opened " + type); }
			public void onClosed(Popup.ViewType type) { events.add("closed " + type); }
			public void onFailed(Popup.ViewType type) { events.add("failed " + type); }
			public void onRewarded(Popup.ViewType type) { events.add("rewarded " + type); }
		};
		popup.showNotice(listener);
		Sdk.await(() -> events.contains("opened NOTICE"));
		ShadowDialog.getLatestDialog().dismiss();
		popup.showWebView(Popup.WebViewType.FULL_SCREEN, Popup.WebViewLocation.GAME_MAIN, listener);
		Sdk.await(() -> events.contains("opened POPUP"));
		ShadowDialog.getLatestDialog().dismiss();
		popup.showWebView(Popup.WebViewType.SUB_SCREEN, Popup.ETC_MENU,
				new Popup.WebViewOption.Builder().setDefaultImage(Popup.WebViewDefaultImage.WHITE).setText("Hi").build(), listener);
		// This sub-screen request at ETC_MENU is expected to fail, so the test waits for "failed
		// POPUP", not "opened".
		Sdk.await(() -> events.contains("failed POPUP"));
		popup.showExit(v -> events.add("exit"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click posts its work to the main looper; idling runs it before the exit callback is
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(events.contains("exit"));
	}

	@Test
	public void pagesOpenAndReportRewardAndClose() throws Exception {
		MobilePlatform.showPolicy(activity);
		// The policy URL is matched exactly: BASE + "/pages/policy?gameCode=marblepop&userKey=" +
		// the signed-in key. For stipulation only the path prefix is checked.
		assertEquals(StandInServer.BASE + "/pages/policy?gameCode=marblepop&userKey=" + userKey, page(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		MobilePlatform.showStipulation(activity);
		assertTrue(page(ShadowDialog.getLatestDialog()).startsWith(StandInServer.BASE + "/pages/stipulation?"));
		ShadowDialog.getLatestDialog().dismiss();

		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		Map<String, String> params = new HashMap<String, String>();
		params.put("event", "winter");
		MobilePlatform.showCoupon(activity, params, new ShowCouponListener() {
			public void onClosed() { events.add("closed"); }
			public void onFailed() { events.add("failed"); }
			public void onReward() { events.add("reward"); }
		});
		Dialog coupon = ShadowDialog.getLatestDialog();
		// Entries of the params map appear in the coupon URL's query, as event=winter here.
		assertTrue(page(coupon).contains("event=winter"));
		WebView web = (WebView) ((ViewGroup) coupon.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://receiveRewardOk?coupon=" + userKey));
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandInServer.BASE + "/pages/other"));
		coupon.dismiss();
		ShadowLooper.idleMainLooper();
		// The exact list proves the order: the reward is reported before the close that follows
		// dismiss, and onFailed never fires.
		assertEquals(java.util.Arrays.asList("reward", "closed"), events);
	}

	@Test
	public void customerSupportCallsAnswerThroughTheListener() throws Exception {
		AtomicReference<Result> home = new AtomicReference<Result>();
		MobilePlatform.showCustomerSupport(activity, null, home::set);
		ShadowLooper.idleMainLooper();
		Dialog consult = ShadowDialog.getLatestDialog();
		// The URL is also the failure message, so a mismatch prints the page that was opened.
		assertTrue(page(consult), page(consult).startsWith(StandInServer.BASE + "/consult?page=home&"));
		consult.dismiss();
		// The result is awaited only after the consult dialog is dismissed.
		assertTrue(Sdk.await(home).isSuccess());

		AtomicReference<Result> review = new AtomicReference<Result>();
		MobilePlatform.showReview(activity, review::set);
		// The review dialog appears asynchronously, so the test polls for it before clicking its
		// positive button.
		Sdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Sdk.await(review).isSuccess());
		// One positive click leaves exactly one review on the server.
		assertEquals(1, server.reviews.size());
	}

	@Test
	public void hackToolIsReportedOnlyWhenInstalled() throws Exception {
		AtomicReference<Object[]> clean = new AtomicReference<Object[]>();
		MobilePlatform.detectHackTool(activity, MobilePlatform.HTM_ALL, (result, path) -> clean.set(new Object[] {result, path}));
		assertTrue(((Result) Sdk.await(clean)[0]).isSuccess());
		// With nothing installed, HTM_ALL succeeds and reports no path.
		assertNull(clean.get()[1]);

		PackageInfo tool = new PackageInfo();
		tool.packageName = "com.aqua.gg";
		tool.applicationInfo = new ApplicationInfo();
		tool.applicationInfo.packageName = tool.packageName;
		tool.applicationInfo.sourceDir = "/data/app/com.aqua.gg/base.apk";
		// The shadow package manager now lists this package to later queries, with the sourceDir
		// set above.
		shadowOf(activity.getPackageManager()).installPackage(tool);
		AtomicReference<Object[]> found = new AtomicReference<Object[]>();
		MobilePlatform.detectHackTool(activity, MobilePlatform.HTM_INSTALLED_APPS, (result, path) -> found.set(new Object[] {result, path}));
		// The second callback argument is the detected package's sourceDir.
		assertEquals("/data/app/com.aqua.gg/base.apk", Sdk.await(found)[1]);
	}

	@Test
	public void pushSettingsAndSendGoThroughThePushModule() throws Exception {
		AtomicReference<Result> enabled = new AtomicReference<Result>();
		MobilePlatform.enablePushNotification(activity, false, enabled::set);
		assertEquals(Result.INVALID_STATE, Sdk.await(enabled).getResponse()); // not registered yet: the flag is kept
		AtomicReference<Boolean> allowed = new AtomicReference<Boolean>();
		MobilePlatform.getPushNotification(activity, (result, enable) -> allowed.set(enable));
		// Before registration, enabling fails, yet getPushNotification afterwards reads false, the
		// value just requested.
		assertFalse(Sdk.await(allowed));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userKey", userKey);
		AtomicReference<Result> sent = new AtomicReference<Result>();
		MobilePlatform.sendPush(activity, params, sent::set);
		// Sending to a user with no push registration fails; the check is on the message text.
		assertEquals("the user is not registered", Sdk.await(sent).getMessage());
	}

	@Test
	public void gameLogAndLifecycleRecordsReachTheCollector() throws Exception {
		MobilePlatform.onResume(activity);
		Map<String, Object> log = new HashMap<String, Object>();
		log.put("I_LogId", 300);
		log.put("I_LogDetailId", 1);
		log.put("I_ChannelUserId", userKey);
		MobilePlatform.sendGameLog(activity, log);
		MobilePlatform.onPause(activity);
		// Resume, the game log and pause end up in two batches on the server; the test waits for
		// both.
		Sdk.await(() -> server.logBatches.size() == 2);
		List<String> ids = new ArrayList<String>();
		for (JSONObject record : server.logs()) {
			ids.add(record.getInt("I_LogId") + "/" + record.getInt("I_LogDetailId"));
		}
		// containsAll ignores order and extra records. Each id is "I_LogId/I_LogDetailId", and the
		// list is printed on failure.
		assertTrue(ids.toString(), ids.containsAll(java.util.Arrays.asList("3/1", "1/2", "4/2", "300/1", "4/1")));
		// I_ChannelUserId is read from the second batch object itself, not from a record inside
		// it.
		assertEquals(userKey, server.logBatches.get(1).getString("I_ChannelUserId"));
	}
}
