/*
 * Robolectric tests of push registration, profile updates, unregistration, sendPush and the
 * handling of an incoming message, run against a StandInServer with the Application context. The
 * register helper initializes Push, waits until a service has been started, runs the started
 * services through Sdk.runStartedServices, and returns the registration id from the stored data.
 * receive broadcasts a c2dm RECEIVE intent carrying string extras, then runs the started services
 * the same way. overlay and view locate the push popup window and its widgets by resource name,
 * and tap presses them.
 */
package net.zalvovan.m.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.zalvovan.chachachaf.PluginInfo;

import host.StandInServer;
import net.zalvovan.m.Sdk;
import net.zalvovan.m.Session;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.push.gcm.Push;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private StandInServer server;
	private Application context;

	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		server = StandInServer.start();
		// The shadow of this Application records the services and activities that are started,
		// which register and the message test read.
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private String register() throws Exception {
		AtomicReference<Result> initialized = new AtomicReference<Result>();
		Push.initailize(context, initialized::set);
		// Robolectric records startService calls without running them, so the helper waits for the
		// intent and then has Sdk run it.
		Sdk.await(() -> shadowOf(context).peekNextStartedService() != null);
		Sdk.runStartedServices();
		Sdk.await(() -> initialized.get() != null);
		assertTrue(initialized.get().toString(), initialized.get().isSuccess());
		AtomicReference<String> id = new AtomicReference<String>();
		// id is read right after this call without waiting, so the helper relies on
		// getRegistedData answering synchronously. Otherwise it returns null.
		Push.getRegistedData(context, (result, registrationId, userKey, allow) -> id.set(registrationId));
		return id.get();
	}

	@Test
	public void registrationReachesThePushServerAndFollowsUpdates() throws Exception {
		// With logging on and the tag "App", ShadowLog captures the "onRegistered" line asserted
		// below.
		PluginInfo.setLogOn(true);
		PluginInfo.setTag("App");
		String id = register();
		assertTrue(id, id.startsWith("APA91-marblepop-push-"));
		// A fresh registration is stored on the server with an empty userKey until update sets
		// one.
		assertEquals("", server.registrations.get(id).get("userKey"));
		assertTrue(ShadowLog.getLogsForTag("App").stream().anyMatch(log -> log.msg.equals("onRegistered, regid : " + id)));

		AtomicReference<Result> updated = new AtomicReference<Result>();
		Push.update(context, null, "user-1", Boolean.FALSE, updated::set);
		Sdk.await(() -> updated.get() != null);
		assertTrue(updated.get().isSuccess());
		assertEquals("user-1", server.registrations.get(id).get("userKey"));
		// The server keeps the allow flag as the string "false".
		assertEquals("false", server.registrations.get(id).get("pushAllow"));
		AtomicReference<Boolean> allowed = new AtomicReference<Boolean>();
		Push.getRegistedData(context, (result, registrationId, userKey, allow) -> allowed.set(allow));
		// Read without waiting, like the registration id in register.
		assertFalse(allowed.get());
		// a null flag keeps the stored "deny"
		updated.set(null);
		Push.update(context, null, "user-1", (Boolean) null, updated::set);
		assertTrue(Sdk.await(updated).isSuccess());
		assertEquals("false", server.registrations.get(id).get("pushAllow"));

		Push.unregister(context, null);
		// unregister with a null listener gives no callback, so the test waits for the server's
		// registrations to empty.
		Sdk.await(() -> server.registrations.isEmpty());
		AtomicReference<Result> data = new AtomicReference<Result>();
		Push.getRegistedData(context, (result, registrationId, userKey, allow) -> data.set(result));
		// After unregistering, stored data is gone and the result is INVALID_STATE.
		assertEquals(Result.INVALID_STATE, data.get().getResponse());
	}

	@Test
	public void sendPushAnswersWhetherTheTargetCanBeReached() throws Exception {
		register();
		AtomicReference<Result> updated = new AtomicReference<Result>();
		// The target must have user-1 and allow=true before sendPush can reach it.
		Push.update(context, null, "user-1", Boolean.TRUE, updated::set);
		assertTrue(Sdk.await(updated).isSuccess());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userKey", "user-1");
		params.put("message", "Your energy is full");
		AtomicReference<Result> sent = new AtomicReference<Result>();
		Push.sendPush(context, null, params, sent::set);
		Sdk.await(() -> sent.get() != null);
		assertTrue(sent.get().toString(), sent.get().isSuccess());
		// The first push recorded by the server carries the message parameter unchanged.
		assertEquals("Your energy is full", server.pushes.get(0).get("message"));
	}

	private View overlay() {
		// Scans every window root. The push popup is the one containing an nm_push_run view; null
		// means no popup is showing.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (View window : windows) {
			if (window.findViewById(context.getResources().getIdentifier("nm_push_run", "id", context.getPackageName())) != null) {
				return window;
			}
		}
		return null;
	}

	/**
	 * Resolves the id by name at runtime; the type is inferred from the caller's assignment.
	 */
	private <T extends View> T view(View root, String name) {
		return root.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
	}

	private static void tap(View button) {
		// Sends a single ACTION_UP at (0,0), then idles the main looper so the click's posted work
		// runs before assertions.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ShadowLooper.idleMainLooper();
	}

	private void receive(Map<String, String> extras) throws Exception {
		// setPackage limits the broadcast to this app's receivers; every extra is put as a String.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
		for (Map.Entry<String, String> extra : extras.entrySet()) {
			message.putExtra(extra.getKey(), extra.getValue());
		}
		context.sendBroadcast(message);
		Sdk.runStartedServices();
	}

	@Test
	public void messageIsNotifiedAndShownAndItsRunButtonOpensTheUrl() throws Exception {
		AtomicReference<Integer> ready = new AtomicReference<Integer>();
		Session.initialize(context, (status, type) -> ready.set(type));
		// The message's run-button log needs an initialized Session, so the test waits for
		// STATUS_READY.
		assertEquals(Session.STATUS_READY, (int) Sdk.await(ready));
		// With at most one record per batch, the single run-button log arrives as its own batch,
		// awaited below.
		Session.setMaxGameLogDataCount(1);
		// commit writes synchronously, so user-1 is stored before the message arrives; the log's
		// I_ChannelUserId comes out as user-1.
		context.getSharedPreferences("ZALVOVAN_PUSH", Context.MODE_PRIVATE).edit().putString("userKey", "user-1").commit();
		Map<String, String> extras = new HashMap<String, String>();
		// The title carries HTML markup; the popup shows only its text, "Energy".
		extras.put("title", "<b>Energy</b>");
		extras.put("message", "Your energy is full");
		extras.put("url", "http://example.org/event");
		extras.put("pushId", "5");
		extras.put("csId", "6");
		receive(extras);

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message is posted as a notification with id 20140625; the run button later cancels
		// it.
		assertNotNull(shadowOf(notifications).getNotification(20140625));
		View popup = overlay();
		assertEquals("Energy", ((TextView) view(popup, "nm_push_title")).getText().toString());
		assertEquals("Your energy is full", ((TextView) view(popup, "nm_push_message")).getText().toString());
		tap(view(popup, "nm_push_run"));
		assertNull(overlay());
		// The run button closes the popup and starts an activity whose data is the url extra.
		assertEquals("http://example.org/event", shadowOf(context).getNextStartedActivity().getDataString());
		assertNull(shadowOf(notifications).getNotification(20140625));
		Sdk.await(() -> server.logBatches.size() == 1);
		JSONObject log = server.logs().get(0);
		assertEquals(103, log.getInt("I_LogId"));
		assertEquals("user-1", log.getString("I_ChannelUserId"));
		// csId "6" ends up as the long CsId inside I_LogDes of log 103.
		assertEquals(6, log.getJSONObject("I_LogDes").getLong("CsId"));

		extras.put("imageUrl", StandInServer.BASE + "/popup/img/push.png");
		receive(extras);
		popup = overlay();
		ImageView image = view(popup, "nm_push_image");
		// The image loads from the server asynchronously, so the test waits for its drawable.
		Sdk.await(() -> image.getDrawable() != null);
		// When an image is present the title view is hidden (GONE).
		assertEquals(View.GONE, view(popup, "nm_push_title").getVisibility());
		tap(view(popup, "nm_push_close"));
		assertNull(overlay());
	}
}
