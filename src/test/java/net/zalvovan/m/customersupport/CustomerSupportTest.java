/*
 * Tests CustomerSupport's review and consult dialogs, and a DukeThread request, against
 * StandInServer, once Session.initialize has reported ready in setUp. Each call takes a parameter
 * map built by params, which names the server, the user, the channel and the shared cipher option.
 * The review helper answers the confirm dialog when one appears and returns the Result the
 * listener receives. The consult test loads the dialog's web page and checks that only the close,
 * not another part's activity result, reports back. The DukeThread test checks one reply from the
 * server and the error code for a host that cannot be reached.
 */
package net.zalvovan.m.customersupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import host.StandInServer;
import net.zalvovan.m.Sdk;
import net.zalvovan.m.Session;
import net.zalvovan.m.billing.raven.network.crypto.CipherOption;
import net.zalvovan.m.community.impl.network.DukeThread;
import net.zalvovan.m.community.impl.network.NetworkEnvironment;
import net.zalvovan.m.platform.api.Result;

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

@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {
	/**
	 * One cipher setting, an algorithm string and two 16-character strings, shared by the
	 * parameter maps and the DukeThread calls.
	 */
	private static final CipherOption OPTION = new CipherOption("AES/CBC/PKCS5Padding", "0123456789abcdef", "fedcba9876543210");
	private StandInServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		server = StandInServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<Integer> ready = new AtomicReference<Integer>();
		// The listener keeps its second argument, and setUp requires it to equal
		// Session.STATUS_READY before any test runs.
		Session.initialize(activity, (status, type) -> ready.set(type));
		assertEquals(Session.STATUS_READY, (int) Sdk.await(ready));
	}

	@After
	public void tearDown() {
		// CustomerSupport is shut down before the server stops, so nothing it opened outlives the
		// test.
		CustomerSupport.onDestroy();
		StandInServer.stop();
	}

	/**
	 * Builds a new mutable map on each call, so a test can add keys such as consultType without
	 * affecting other calls.
	 */
	private Map<String, Object> params(String channel) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sdkServer", StandInServer.BASE);
		params.put("userKey", "user-1");
		params.put("channel", channel);
		params.put("cipherOption", OPTION);
		return params;
	}

	/**
	 * Returns the review Result, pressing accept or decline on the dialog when one appears.
	 * Resetting ShadowAlertDialog first makes sure getLatestAlertDialog only sees a dialog opened
	 * by this call. The first wait ends on either a result given without a dialog, as for a
	 * repeated or unsigned review, or on the dialog itself. Idling the main looper after the click
	 * runs the work the click posts.
	 */
	private Result review(Map<String, Object> params, boolean accept) throws Exception {
		AtomicReference<Result> result = new AtomicReference<Result>();
		ShadowAlertDialog.reset();
		CustomerSupport.showReview(activity, params, result::set);
		Sdk.await(() -> result.get() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		if (result.get() == null) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			Sdk.await(() -> result.get() != null);
		}
		return result.get();
	}

	@Test
	public void reviewEventIsJoinedOnceAndNeedsASignIn() throws Exception {
		assertEquals(Result.USER_CANCELED, review(params(CustomerSupport.Channel.Kakao), false).getResponse());
		// Declining sends nothing to the server, so server.reviews stays empty.
		assertTrue(server.reviews.isEmpty());
		Result joined = review(params(CustomerSupport.Channel.Kakao), true);
		assertTrue(joined.toString(), joined.isSuccess());
		assertEquals(1, server.reviews.size());
		// Accepting records one review and opens the store page that the test checks.
		assertEquals("market://details?id=marblepop", shadowOf(activity).getNextStartedActivity().getDataString());
		Result again = review(params(CustomerSupport.Channel.Kakao), true);
		// Joining a second time fails with INVALID_STATE, and the message contains "already".
		assertEquals(Result.INVALID_STATE, again.getResponse());
		assertTrue(again.getMessage().contains("already"));

		Result unsigned = review(params(CustomerSupport.Channel.ZalvovanS), true);
		// The ZalvovanS channel requires a signed-in session, which this test never creates, so
		// the review fails with NOT_AUTHENTICATED.
		assertEquals(Result.NOT_AUTHENTICATED, unsigned.getResponse());
		assertTrue(unsigned.getMessage().startsWith("Not Authenticated"));
	}

	@Test
	public void consultOpensItsPageAndReportsTheClose() throws Exception {
		AtomicReference<Result> result = new AtomicReference<Result>();
		Map<String, Object> params = params(CustomerSupport.Channel.ZalvovanS);
		params.put("consultType", CustomerSupport.ConsultType.EveryZalvovan_Chat);
		CustomerSupport.showConsult(activity, params, result::set);
		// Idling the looper lets the consult dialog show and load its page before it is inspected.
		ShadowLooper.idleMainLooper();
		Dialog consult = ShadowDialog.getLatestDialog();
		// The WebView is the first child of the dialog's content view, and its last loaded URL
		// carries the consult type, game code and user key as query parameters.
		String url = shadowOf((WebView) ((android.view.ViewGroup) consult.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertEquals(StandInServer.BASE + "/consult?page=consult&consultType=SDTY0007&gameCode=marblepop&userKey=user-1", url);
		CustomerSupport.onActivityResult(64206, Activity.RESULT_OK, null); // another part's result, such as a sign-in
		assertTrue(consult.isShowing());
		// An activity result with another request code neither closes the dialog nor calls the
		// listener.
		assertNull(result.get());
		consult.dismiss();
		ShadowLooper.idleMainLooper();
		// Only dismissing the dialog, after the looper runs, reports a success Result.
		assertTrue(result.get().isSuccess());
	}

	@Test
	public void dukeThreadInflatesTheReplyAndReportsAnUnreachableHost() throws Exception {
		NetworkEnvironment environment = new NetworkEnvironment();
		environment.url = StandInServer.BASE + "/duke";
		environment.method = "POST";
		AtomicReference<Object[]> got = new AtomicReference<Object[]>();
		// The body passed to start is sent to the server, whose JSON reply echoes it in the
		// "received" field, and the listener gets status 200 with that reply.
		new DukeThread(environment, Session.getThreadPool(), (code, data) -> got.set(new Object[] {code, data}), false, OPTION)
				.start("{\"board\":7}");
		Sdk.await(() -> got.get() != null);
		assertEquals(200, got.get()[0]);
		assertEquals("{\"board\":7}", new JSONObject((String) got.get()[1]).getString("received"));

		got.set(null);
		environment.url = "http://127.0.0.1:1/duke";
		new DukeThread(environment, Session.getThreadPool(), (code, data) -> got.set(new Object[] {code, data}), false, OPTION).start();
		Sdk.await(() -> got.get() != null);
		// Port 1 on the local host is not reachable, so the listener gets code 5377 and null data.
		assertEquals(5377, got.get()[0]);
		assertNull(got.get()[1]);
	}
}
