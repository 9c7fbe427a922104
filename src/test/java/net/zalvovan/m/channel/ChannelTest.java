/*
 * Tests drive the facebook and kakao channels through the static MobilePlatform API against
 * StandInServer, with Sdk.reset run before each test starts its server. Every asynchronous call
 * takes a listener that stores its answer in an AtomicReference, and Sdk.await then returns that
 * answer, so the steps of a test run strictly one after another. Each test seeds its channel's
 * users and friends first, through FacebookAdapter or Kakao. It then signs in before asking for
 * the user, buddies, messages or execute functions, because those calls answer for the signed-in
 * account. The facebook test ends by disconnecting and the kakao test by signing out and
 * unregistering, and each checks that account calls fail afterwards.
 */
package net.zalvovan.m.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.kakao.api.Kakao;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import host.StandInServer;
import net.zalvovan.m.Sdk;
import net.zalvovan.m.channel.facebook.FacebookAdapter;
import net.zalvovan.m.channel.kakao.impl.ThirdPartyPostStoryActivity;
import net.zalvovan.m.marblepop.R;
import net.zalvovan.m.platform.api.MobilePlatform;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.listener.ChannelBuddyListListener;
import net.zalvovan.m.platform.api.listener.ChannelUserListener;
import net.zalvovan.m.platform.api.model.ChannelBuddyList;
import net.zalvovan.m.platform.api.model.ChannelUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The facebook and kakao channels through MobilePlatform. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
	/**
	 * Replaced in each setUp; tests read and seed its accounts data directly, such as users,
	 * channel ids and friends.
	 */
	private StandInServer server;
	private Activity activity;

	/**
	 * Sdk.reset runs before the server starts, so no sign-in or initialization left by an earlier
	 * test carries over.
	 */
	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		server = StandInServer.start();
		// setup() drives the activity through its lifecycle, so it is live when passed as the
		// context of platform calls.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/**
	 * Returns a two-element array from the sign-in listener, with the Result at index 0 and the
	 * user key at index 1.
	 */
	private Object[] signIn(String channel) throws Exception {
		AtomicReference<Object[]> signed = new AtomicReference<Object[]>();
		MobilePlatform.signIn(channel, activity, (result, key) -> signed.set(new Object[] {result, key}));
		return Sdk.await(signed);
	}

	/**
	 * The model overload stores the ChannelUser, or the Result when no user came back, so callers
	 * cast to ChannelUser on success and to Result on failure. The JSONObject overload stores the
	 * JSON as it arrives, which is the form the kakao test reads.
	 */
	private static ChannelUserListener channelUser(AtomicReference<Object> got) {
		return new ChannelUserListener() {
			public void onReceiveChannelUser(Result result, ChannelUser user) { got.set(user == null ? result : user); }
			public void onReceiveChannelUser(Result result, JSONObject user) { got.set(user); }
		};
	}

	/**
	 * Stores the buddy list the same way as channelUser: the model, the Result when the model is
	 * null, or the raw JSON from the other overload.
	 */
	private static ChannelBuddyListListener buddies(AtomicReference<Object> got) {
		return new ChannelBuddyListListener() {
			public void onReceiveChannelBuddyList(Result result, ChannelBuddyList list) { got.set(list == null ? result : list); }
			public void onReceiveChannelBuddyList(Result result, JSONObject list) { got.set(list); }
		};
	}

	/**
	 * Runs one function code with its Bundle parameters and extra object, and returns the JSON
	 * answer, whose "response" field the tests compare.
	 */
	private JSONObject execute(MobilePlatform.FunctionCode code, Bundle parameters, Object extra) throws Exception {
		AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
		MobilePlatform.execute(activity, code, parameters, extra, answer::set);
		return Sdk.await(answer);
	}

	@Test
	public void facebookSignsInSplitsFriendsSendsRequestsAndDisconnects() throws Exception {
		// fb-me has two friends, but only fb-friend also gets a server account on the next lines.
		// That is why the buddy list later splits into one played entry and one unplayed entry.
		FacebookAdapter.putUser("fb-me", "Me");
		FacebookAdapter.putUser("fb-friend", "Friend");
		FacebookAdapter.putUser("fb-other", "Other");
		FacebookAdapter.putFriend("fb-me", "fb-friend");
		FacebookAdapter.putFriend("fb-me", "fb-other");
		String friendKey = server.accounts.addChannelUser("facebook", "fb-friend", "Friend");
		Sdk.initializePlatform(activity);
		// With no app user set, the facebook sign-in comes back as USER_CANCELED, and no key is
		// expected from it.
		FacebookAdapter.signInApp(null);
		assertEquals(Result.USER_CANCELED, ((Result) signIn("facebook")[0]).getResponse());
		FacebookAdapter.signInApp("fb-me");
		String me = (String) signIn("facebook")[1];
		// A successful sign-in records the channel id under "facebook" in the account's channelIds
		// object.
		assertEquals("fb-me", server.accounts.users.get(me).getJSONObject("channelIds").getString("facebook"));

		AtomicReference<Object> user = new AtomicReference<Object>();
		MobilePlatform.getChannelUser(activity, channelUser(user));
		ChannelUser channelUser = (ChannelUser) Sdk.await(user);
		assertEquals(me, channelUser.getUserKey());
		assertEquals("fb-me", channelUser.getChannelUserKey());
		assertEquals("Me", channelUser.getProfile().getNickname());

		AtomicReference<Object> list = new AtomicReference<Object>();
		MobilePlatform.getChannelBuddyList(activity, buddies(list));
		ChannelBuddyList friends = (ChannelBuddyList) Sdk.await(list);
		// The played list holds only server accounts, matched by key, and the unplayed list holds
		// channel ids that have no account, such as fb-other.
		assertEquals(friendKey, friends.getPlayedList().get(0).getUserKey());
		assertEquals("fb-other", friends.getUnplayedList().get(0).getChannelUserKey());
		assertEquals(1, friends.getPlayedList().size());

		Bundle request = new Bundle();
		// "to" takes several channel ids joined by commas, in one string.
		request.putString("to", "fb-friend,fb-other");
		request.putString("filters", "app_non_users");
		request.putString("message", "Come and play");
		assertEquals(0, execute(MobilePlatform.FunctionCode.SEND_MESSAGE, request, null).getInt("response"));
		// The facebook channel answers UPLOAD_SCORE with NOT_SUPPORTED instead of 0.
		assertEquals(Result.NOT_SUPPORTED, execute(MobilePlatform.FunctionCode.UPLOAD_SCORE, new Bundle(), null).getInt("response"));

		AtomicReference<Result> disconnected = new AtomicReference<Result>();
		MobilePlatform.disconnectFromCannel("facebook", disconnected::set);
		// Disconnecting also removes "facebook" from the account's channelIds on the server.
		assertTrue(Sdk.await(disconnected).isSuccess());
		assertFalse(server.accounts.users.get(me).getJSONObject("channelIds").has("facebook"));
		// The reference is cleared first so that Sdk.await waits for the new answer instead of
		// returning the ChannelUser stored earlier.
		user.set(null);
		MobilePlatform.getChannelUser(activity, channelUser(user));
		assertEquals(Result.INVALID_TOKEN, ((Result) Sdk.await(user)).getResponse());
	}

	@Test
	public void kakaoSignsInWithItsSdkAndAnswersInJson() throws Exception {
		Kakao.putUser("k-me", "KMe");
		Kakao.putUser("k-friend", "KFriend");
		Kakao.putUser("k-stranger", "KStranger");
		Kakao.putFriend("k-me", "k-friend");
		Kakao.signInApp("k-me");
		AtomicReference<Result> initialized = new AtomicReference<Result>();
		// This test initializes from R.xml.configuration_kakao through MobilePlatform.initialize,
		// not through Sdk.initializePlatform.
		MobilePlatform.initialize(activity, R.xml.configuration_kakao, initialized::set);
		assertTrue(Sdk.await(initialized).isSuccess());
		// a cancelled login screen does not start the sign-in again
		MobilePlatform.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null);
		AtomicReference<Object[]> persisted = new AtomicReference<Object[]>();
		MobilePlatform.persistedSignIn(activity, (result, key) -> persisted.set(new Object[] {result, key}));
		// With the login screen cancelled and no kakao sign-in done yet, persistedSignIn must
		// answer 77825.
		assertEquals(77825, ((Result) Sdk.await(persisted)[0]).getResponse());

		Object[] signed = signIn("kakao");
		assertTrue(((Result) signed[0]).isSuccess());
		persisted.set(null);
		MobilePlatform.persistedSignIn(activity, (result, key) -> persisted.set(new Object[] {result, key}));
		// Once a sign-in has succeeded, persistedSignIn returns the same user key that signIn
		// returned.
		assertEquals(signed[1], Sdk.await(persisted)[1]);

		AtomicReference<Object> user = new AtomicReference<Object>();
		MobilePlatform.getChannelUser(activity, channelUser(user));
		// The kakao channel answers user and buddy calls in JSON, so the JSONObject overloads of
		// the helper listeners receive them.
		assertEquals("k-me", ((JSONObject) Sdk.await(user)).getString("user_id"));
		AtomicReference<Object> list = new AtomicReference<Object>();
		MobilePlatform.getChannelBuddyList(activity, buddies(list));
		assertEquals("k-friend", ((JSONObject) Sdk.await(list)).getJSONArray("friends_info").getJSONObject(0).getString("user_id"));

		AtomicReference<Result> sent = new AtomicReference<Result>();
		MobilePlatform.sendMessage("k-friend", "template-7", sent::set, new HashMap<String, Object>());
		assertTrue(Sdk.await(sent).isSuccess());
		sent.set(null);
		MobilePlatform.sendMessage("k-stranger", "template-7", sent::set, new HashMap<String, Object>());
		// k-stranger is not a friend of k-me, so the send fails with -12 while the same send to
		// k-friend succeeds.
		assertEquals(-12, Sdk.await(sent).getResponse());

		Bundle story = new Bundle();
		story.putString("message", "New record!");
		story.putString("executeUrl", "level=7");
		AtomicReference<JSONObject> shared = new AtomicReference<JSONObject>();
		MobilePlatform.execute(activity, MobilePlatform.FunctionCode.SHARE_SNS, story, null, shared::set);
		// SHARE_SNS starts ThirdPartyPostStoryActivity; the test builds it from the started intent
		// so that its alert dialog appears.
		Robolectric.buildActivity(ThirdPartyPostStoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(0, Sdk.await(shared).getInt("response"));
		// On confirm the answer has response 0 and carries the executeUrl parameter back as
		// "execute_url".
		assertEquals("level=7", shared.get().getString("execute_url"));
		shared.set(null);
		MobilePlatform.execute(activity, MobilePlatform.FunctionCode.SHARE_SNS, story, null, shared::set);
		Robolectric.buildActivity(ThirdPartyPostStoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Pressing the negative button instead ends the share with response -18.
		assertEquals(-18, Sdk.await(shared).getInt("response"));

		AtomicReference<Result> out = new AtomicReference<Result>();
		MobilePlatform.signOut(activity, out::set);
		assertTrue(Sdk.await(out).isSuccess());
		// Kakao.signInApp("k-me") is still set, so signing in again after sign-out returns the
		// same user key.
		assertEquals(signed[1], signIn("kakao")[1]);
		assertEquals(0, execute(MobilePlatform.FunctionCode.KAKAO_UNREGISTER, new Bundle(), null).getInt("response"));
		assertFalse(MobilePlatform.isSigned(activity));
		// After KAKAO_UNREGISTER the platform is not signed, and GET_USER answers -401.
		assertEquals(-401, execute(MobilePlatform.FunctionCode.GET_USER, new Bundle(), null).getInt("response"));
	}
}
