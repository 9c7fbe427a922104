/*
 * Drives the sample game screen, MainActivity, by its buttons: create fills in a client id and
 * taps resetInfo, then waits for the create listener's log line. After a successful create the
 * notice and popup buttons become enabled. The tests then open notices and popups against
 * StandInServer and follow their links and close buttons. They also check the files that popups
 * cache in the app's files directory, the local size and remove buttons, the heap buttons and the
 * exit dialog. Results are read from the toasts, alert dialogs, started intents and loaded URLs
 * that Robolectric's shadows keep.
 */
package net.zalvovan.m.marblepop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import host.StandInServer;
import net.zalvovan.m.Sdk;
import net.zalvovan.m.marblepop.impl.NoticeDialog;
import net.zalvovan.m.marblepop.impl.WebViewDialog;
import net.zalvovan.m.marblepop.test.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SampleAppTest {
	private StandInServer server;
	/**
	 * Built by Robolectric.setupActivity, so it is already created, started and resumed.
	 */
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		server = StandInServer.start();
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	@After
	public void tearDown() {
		// MarblePop is shut down before the server stops, so its dialogs and state do not outlive
		// the test.
		MarblePop.onDestroy();
		StandInServer.stop();
	}

	/**
	 * Finds a view by its resource name, looked up at run time with getIdentifier, so the tests
	 * need no R fields for these ids.
	 */
	private <T extends View> T view(String name) {
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/**
	 * Same lookup as view(String), but inside a dialog and using the dialog's own context.
	 */
	private static <T extends View> T view(Dialog dialog, String name) {
		return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
	}

	/**
	 * Waits for a log line under tag ZalvovanS.Popup.Sample that starts with
	 * marblePopCreateListener. The log is then cleared, so that a second create in the same test
	 * waits for its own log line and not the earlier one.
	 */
	private void create(String clientId) throws Exception {
		((EditText) view("editClientId")).setText(clientId);
		view("resetInfo").performClick();
		Sdk.await(() -> ShadowLog.getLogsForTag("ZalvovanS.Popup.Sample").stream().anyMatch(log -> log.msg.startsWith("marblePopCreateListener")));
		ShadowLog.reset();
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert dialog has been shown yet, so callers can compare it inside
		// Sdk.await without a null check.
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	@Test
	public void resetCreatesTheServiceAndEnablesTheButtons() throws Exception {
		assertFalse(view("notice").isEnabled());
		create("user-1");
		// The buttons are enabled only after create succeeds, so the test waits for the notice
		// button before checking the other four.
		Sdk.await(() -> view("notice").isEnabled());
		for (String name : new String[] {"webview_main_sub", "webview_main_full", "webview_event", "webview_etc"}) {
			assertTrue(name, view(name).isEnabled());
		}
		assertEquals("user-1", MarblePop.getUserKey());
	}

	@Test
	public void createFailsWithTheServerDownOrWithoutAUserKey() throws Exception {
		// An empty client id, and later a stopped server, both leave the notice button disabled.
		create("");
		assertFalse(view("notice").isEnabled());
		StandInServer.stop();
		create("user-1");
		assertFalse(view("notice").isEnabled());
		// Clicking the notice button anyway shows the failure toast.
		view("notice").performClick();
		assertEquals("Notice has failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noticeOpensOnItsUrlAndReportsItsClose() throws Exception {
		create("user-1");
		view("notice").performClick();
		Sdk.await(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
		assertEquals("Notice Open Success", ShadowToast.getTextOfLatestToast());
		Dialog notice = ShadowDialog.getLatestDialog();
		WebView webView = view(notice, "marblepop_noticeview_webview");
		// The notice page loads from the server's mobileNotice path with id 1.
		assertEquals(StandInServer.BASE + "/popup/mobileNotice/1", shadowOf(webView).getLastLoadedUrl());
		view(notice, "marblepop_noticeview_close").performClick();
		assertFalse(notice.isShowing());
		// Closing the notice dismisses it and reports the close in an alert.
		assertEquals("NoticeModalView is closed.", alertMessage());
	}

	/**
	 * Clicks the given button and waits until the latest dialog is a WebViewDialog, then returns
	 * it.
	 */
	private WebViewDialog openPopups(String button) throws Exception {
		view(button).performClick();
		Sdk.await(() -> ShadowDialog.getLatestDialog() instanceof WebViewDialog);
		return (WebViewDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Returns the web page popup's WebView, or null when the frame has no child, which happens
	 * when no web page popup is shown.
	 */
	private static WebView webViewIn(WebViewDialog dialog) {
		ViewGroup frame = view(dialog, "marblepop_webview_framelayout");
		return frame.getChildCount() == 0 ? null : (WebView) frame.getChildAt(0);
	}

	@Test
	public void popupsShowLowestPriorityFirstAndCloseInTurn() throws Exception {
		create("user-1");
		WebViewDialog popups = openPopups("webview_main_full");
		assertEquals("Popup Open Success", ShadowToast.getTextOfLatestToast());
		// priority 1 (a web page for this user) first, then priority 2 (the cached image popup)
		assertEquals(StandInServer.BASE + "/popup/page/1?userKey=user-1", shadowOf(webViewIn(popups)).getLastLoadedUrl());
		// Opening the popups caches the image popup's page and picture, 2.html and popup2.png, in
		// the app's files directory.
		assertTrue(new File(activity.getFilesDir(), "2.html").exists());
		assertTrue(new File(activity.getFilesDir(), "popup2.png").exists());
		// The first close ends the priority 1 page and moves on to the image popup in the same
		// dialog.
		view(popups, "marblepop_webview_closebutton").performClick();
		ViewGroup images = view(popups, "marblepop_webview_imageview_layout");
		assertTrue(images.getChildAt(0) instanceof ImageView);
		assertTrue(popups.isShowing());
		// closing a full-screen video keeps the image popup and its pictures
		WebView link = view(popups, "marblepop_webview_link_webview");
		// Calling onShowCustomView with a FrameLayout puts the link WebView into a full-screen
		// custom view, as a video would.
		shadowOf(link).getWebChromeClient().onShowCustomView(new FrameLayout(activity), () -> {});
		view(popups, "marblepop_webview_closebutton").performClick();
		assertTrue(popups.isShowing());
		assertFalse(((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap().isRecycled());
		// The last close, with no popup left, dismisses the dialog and reports the close in an
		// alert.
		view(popups, "marblepop_webview_closebutton").performClick();
		assertFalse(popups.isShowing());
		assertEquals("PopupView is closed.", alertMessage());

		view("webview_etc").performClick();
		// Popups that the server cannot give through the webview_etc button end in the failure
		// toast.
		assertEquals("Popup has failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dontShowTodayKeepsAPopupAwayAndSubScreenOpens() throws Exception {
		create("user-1");
		WebViewDialog popups = openPopups("webview_main_sub");
		((CheckBox) view(popups, "marblepop_webview_checkbox")).setChecked(true);
		view(popups, "marblepop_webview_closebutton").performClick();
		view(popups, "marblepop_webview_closebutton").performClick();
		// the image popup alone is measured from its saved files, with no server
		StandInServer.stop();
		popups = openPopups("webview_main_full");
		// The kept-away web page popup leaves the frame empty, while the image popup still shows
		// from its saved files.
		assertEquals(null, webViewIn(popups));
		assertTrue(((ViewGroup) view(popups, "marblepop_webview_imageview_layout")).getChildAt(0) instanceof ImageView);
	}

	@Test
	public void noticeAndPopupLinksGoWhereTheCodeSends() throws Exception {
		create("user-1");
		view("notice").performClick();
		Sdk.await(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
		WebView notice = view(ShadowDialog.getLatestDialog(), "marblepop_noticeview_webview");
		String download = activity.getString(activity.getResources().getIdentifier("NMPopupDialogDownloadGameMessage", "string", activity.getPackageName()));
		// A run link to a game that is not installed asks to download it, and accepting opens the
		// store with a referrer parameter.
		shadowOf(notice).getWebViewClient().shouldOverrideUrlLoading(notice, "http://[run]racer");
		Sdk.await(() -> download.equals(alertMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=net.zalvovan.game.racer&referrer="));

		// a notice link, or a run link on a page, whose last segment is no number does not throw
		shadowOf(notice).getWebViewClient().shouldOverrideUrlLoading(notice, StandInServer.BASE + "/popup/mobileNotice/1/news");
		// Loading the path makes it the page's current URL, whose last segment is "news" rather
		// than a number.
		notice.loadUrl(StandInServer.BASE + "/popup/mobileNotice/1/news");
		String start = activity.getString(activity.getResources().getIdentifier("NMPopupDialogStartGameMessage", "string", activity.getPackageName()));
		// A run link to the game's own package asks to start it instead, as this test expects.
		shadowOf(notice).getWebViewClient().shouldOverrideUrlLoading(notice, "http://[run]marblepop");
		Sdk.await(() -> start.equals(alertMessage()));

		shadowOf(notice).getWebViewClient().shouldOverrideUrlLoading(notice, "http://[blankLink]http://example.org/news");
		// A blankLink opens the rest of the link, after the marker, in a started activity.
		assertEquals("http://example.org/news", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

		ShadowDialog.getLatestDialog().dismiss();
		WebViewDialog popups = openPopups("webview_main_full");
		WebView page = webViewIn(popups);
		// receiveRewardOk loads the URL given in its action parameter in the same WebView.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://receiveRewardOk?action=http://127.0.0.1:18080/popup/page/reward1");
		assertEquals(StandInServer.BASE + "/popup/page/reward1", shadowOf(page).getLastLoadedUrl());
		// userIdLink loads the link with the user key appended as userId, and selfLink loads it
		// unchanged; both report the link as handled.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://[userIdLink]" + StandInServer.BASE + "/popup/page/9"));
		assertEquals(StandInServer.BASE + "/popup/page/9?userId=user-1", shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://[selfLink]" + StandInServer.BASE + "/popup/page/8"));
		assertEquals(StandInServer.BASE + "/popup/page/8", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=net.zalvovan.game.racer");
		// A market link is not loaded in the page but opened in a started activity.
		assertEquals("market://details?id=net.zalvovan.game.racer", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void localDataSizeIsShownAndRemoved() throws Exception {
		create("user-1");
		view("getSizeInfo").performClick();
		// Before removal the size toast shows a number with a B or KB unit.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Local File Size : [0-9.,]+ (B|KB)"));
		view("removeLocalFile").performClick();
		// Removing deletes the cached popup files, after which the size toast shows a bare 0.
		assertFalse(new File(activity.getFilesDir(), "2.html").exists());
		view("getSizeInfo").performClick();
		assertEquals("Local File Size : 0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void heapButtonsGrowTheHeapOrWarn() throws Exception {
		EditText size = view("setHeapSizeEditText");
		// maxMemory is in bytes, and dividing by 1048576 gives whole megabytes.
		long max = Runtime.getRuntime().maxMemory() / 1048576L;
		size.setText(String.valueOf(max));
		view("setHeapSizeButton").performClick();
		// Asking for the whole maximum heap shows the warning toast and grows nothing.
		assertEquals("설정된 Heap Size가 메모리 범위보다 큽니다. ", ShadowToast.getTextOfLatestToast());
		long total = Runtime.getRuntime().totalMemory() / 1048576L;
		// For example, with max 512 and total 64 the request is min(511, 72) = 72, which lies
		// below the maximum, so no toast follows.
		size.setText(String.valueOf(Math.min(max - 1, total + 8)));
		ShadowToast.reset();
		view("setHeapSizeButton").performClick();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		view("setHeapSizeInit").performClick();
		// The init button updates currentHeapStatus with the current heap size text.
		Sdk.await(() -> String.valueOf(((android.widget.TextView) view("currentHeapStatus")).getText()).startsWith("Current Heap Size : "));
	}

	@Test
	public void backShowsTheExitDialogWhoseExitButtonClosesTheGame() throws Exception {
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(exit);
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent home = shadowOf(activity.getApplication()).getNextStartedActivity();
		// Pressing the exit button on the back dialog starts an intent in the HOME category.
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
