/*
 * Exercises the platform account API on the channel that Sdk.initializePlatform configures,
 * against the accounts data of StandInServer. Sign-in tests follow a stored token across an
 * Sdk.reset and a new server, its loss when the server's tokens are cleared, then sign-out and
 * sign-up. Nickname and modify calls are answered by typing into the prompts they open, through
 * answerPrompt. The community test registers the Contacts provider so that adding buddies from
 * contacts reads two fixed numbers. The last test checks that calls made before initialization, or
 * that the channel lacks, answer NOT_SUPPORTED without creating a server account.
 */
package net.zalvovan.m.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.StandInServer;
import net.zalvovan.m.Sdk;
import net.zalvovan.m.platform.api.MobilePlatform;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.model.User;
import net.zalvovan.m.platform.api.model.UserLinkedState;
import net.zalvovan.m.platform.api.model.UserList;
import net.zalvovan.m.platform.manager.Manager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The platform API as a game calls it, on the configured channel. */
@RunWith(RobolectricTestRunner.class)
public class PlatformAccountTest {
	private StandInServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		server = StandInServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/**
	 * Asserts that the sign-in succeeded and returns the user key it gave.
	 */
	private String signIn() throws Exception {
		AtomicReference<Object[]> signed = new AtomicReference<Object[]>();
		MobilePlatform.signIn(activity, (result, userKey) -> signed.set(new Object[] {result, userKey}));
		assertTrue(((Result) Sdk.await(signed)[0]).isSuccess());
		return (String) signed.get()[1];
	}

	/**
	 * Unlike signIn, returns the Result and key pair unchecked, so that tests can assert on
	 * failures.
	 */
	private Object[] persistedSignIn() throws Exception {
		AtomicReference<Object[]> signed = new AtomicReference<Object[]>();
		MobilePlatform.persistedSignIn(activity, (result, userKey) -> signed.set(new Object[] {result, userKey}));
		return Sdk.await(signed);
	}

	@Test
	public void initializeAnswersAndSettingsReadBack() throws Exception {
		Sdk.initializePlatform(activity);
		MobilePlatform.setHttpTimeout(7);
		// The timeout is set in seconds and read back in milliseconds: 7 becomes 7000.
		assertEquals(7000, MobilePlatform.getHttpTimeout());
	}

	@Test
	public void signInPersistsUntilTheServerForgetsTheTokenAndSignOutEndsIt() throws Exception {
		Sdk.initializePlatform(activity);
		// Before any sign-in, persistedSignIn answers NO_ACCOUNTS.
		assertEquals(Result.NO_ACCOUNTS, ((Result) persistedSignIn()[0]).getResponse());
		String userKey = signIn();
		assertTrue(MobilePlatform.isSigned(activity));
		assertNotNull(MobilePlatform.getUserToken());
		// The pin id comes from the server's account record for the signed-in key.
		assertEquals(server.accounts.users.get(userKey).getString("pinId"), MobilePlatform.getPinId());

		// a restart: a new Manager finds the stored token
		Sdk.reset();
		StandInServer.start();
		Sdk.initializePlatform(activity);
		Object[] again = persistedSignIn();
		assertTrue(((Result) again[0]).isSuccess());
		assertEquals(userKey, again[1]);

		server.accounts.tokens.clear();
		// With the server's tokens cleared, the stored token is refused with INVALID_TOKEN and the
		// platform drops its signed state.
		assertEquals(Result.INVALID_TOKEN, ((Result) persistedSignIn()[0]).getResponse());
		assertFalse(MobilePlatform.isSigned(activity));
		// The next persisted sign-in finds no valid token and answers DEVICE_SIGNIN.
		assertEquals(Result.DEVICE_SIGNIN, ((Result) persistedSignIn()[0]).getResponse());

		// Signing in again returns the same user key as before the tokens were cleared.
		assertEquals(userKey, signIn());
		AtomicReference<Result> out = new AtomicReference<Result>();
		MobilePlatform.signOut(activity, out::set);
		assertTrue(Sdk.await(out).isSuccess());
		assertFalse(MobilePlatform.isSigned(activity));
		// Sign-out clears both the signed state and the user key.
		assertNull(MobilePlatform.getUserKey());

		AtomicReference<Object[]> up = new AtomicReference<Object[]>();
		MobilePlatform.signUp(activity, (result, key) -> up.set(new Object[] {result, key}));
		assertTrue(((Result) Sdk.await(up)[0]).isSuccess());
		// Sign-up creates a different account and makes its key the current one.
		assertNotEquals(userKey, up.get()[1]);
		assertEquals(up.get()[1], MobilePlatform.getUserKey());
	}

	@Test
	public void nicknameProfileAndLinksComeFromTheServer() throws Exception {
		Sdk.initializePlatform(activity);
		String userKey = signIn();
		AtomicReference<String[]> access = new AtomicReference<String[]>();
		MobilePlatform.access(activity, (result, nickname) -> access.set(new String[] {String.valueOf(result.getResponse()), nickname}));
		// The access call gives a null nickname until one has been set.
		assertEquals(null, Sdk.await(access)[1]);

		AtomicReference<Result> set = new AtomicReference<Result>();
		MobilePlatform.setNickname(activity, set::set);
		answerPrompt(" ");
		// A nickname of only a space is refused with INVALID_PARAM.
		assertEquals(Result.INVALID_PARAM, Sdk.await(set).getResponse());
		set.set(null);
		MobilePlatform.setNickname(activity, set::set);
		answerPrompt("Marble");
		assertTrue(Sdk.await(set).isSuccess());
		access.set(null);
		MobilePlatform.access(activity, (result, nickname) -> access.set(new String[] {String.valueOf(result.getResponse()), nickname}));
		// Once the nickname is set, access and getUser both give "Marble".
		assertEquals("Marble", Sdk.await(access)[1]);

		AtomicReference<User> user = new AtomicReference<User>();
		MobilePlatform.getUser(activity, (result, u) -> user.set(u));
		assertEquals(userKey, Sdk.await(user).getUserKey());
		assertEquals("Marble", user.get().getProfile().getNickname());

		AtomicReference<Result> linked = new AtomicReference<Result>();
		MobilePlatform.setUser(activity, MobilePlatform.SET_USER_TYPE_PHONE_NUMBER, linked::set);
		assertTrue(Sdk.await(linked).isSuccess());
		AtomicReference<UserLinkedState> state = new AtomicReference<UserLinkedState>();
		MobilePlatform.getUserLinkedState(activity, (result, s) -> state.set(s));
		// Linking a phone number sets the mobile number flag of the linked state, but not the
		// facebook flag.
		assertTrue(Sdk.await(state).isMobileNumber());
		assertFalse(state.get().isFacebookId());
	}

	/** Types the text in the open prompt and presses OK. */
	private static void answerPrompt(String text) {
		// The prompt's text field has the id android.R.id.edit, and idling the main looper runs
		// the work that the OK click posts.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(android.R.id.edit)).setText(text);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void modifyAsksTheUserAndTheAccountShowsTheNewValue() throws Exception {
		Sdk.initializePlatform(activity);
		signIn();
		AtomicReference<Result> modified = new AtomicReference<Result>();
		MobilePlatform.modifyPhoneNumber(activity, modified::set);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Pressing the negative button ends the modify call with USER_CANCELED.
		assertEquals(Result.USER_CANCELED, Sdk.await(modified).getResponse());
		modified.set(null);
		MobilePlatform.modifyPhoneNumber(activity, modified::set);
		answerPrompt("010-5555");
		assertTrue(Sdk.await(modified).isSuccess());
		AtomicReference<User> user = new AtomicReference<User>();
		MobilePlatform.getUser(activity, (result, u) -> user.set(u));
		assertEquals("010-5555", Sdk.await(user).getProfile().getPhoneNumber());

		server.accounts.tokens.clear();
		modified.set(null);
		MobilePlatform.modifyId(activity, modified::set);
		answerPrompt("me@example.org");
		// Once the server's tokens are cleared, modifyId still opens its prompt, and the answer
		// then fails with INVALID_TOKEN.
		assertEquals(Result.INVALID_TOKEN, Sdk.await(modified).getResponse());
	}

	/** The device's contacts, as the contacts provider gives them. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes whatever projection the caller asks for, but each row fills only
			// one column, so it suits a one-column projection. Of the two numbers, only 010-2222
			// belongs to a server account (Friend), which gives "1 buddies added".
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"010-2222"});
			cursor.addRow(new Object[] {"010-9999"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Only query gives data; getType, insert, delete and update do nothing and report
			// nothing changed.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void communityCallsWorkBetweenTwoUsers() throws Exception {
		String friend = server.accounts.addUser("Friend", "010-2222");
		String stranger = server.accounts.addUser("Stranger", "010-3333");
		Sdk.initializePlatform(activity);
		String me = signIn();

		AtomicReference<UserList> byKey = new AtomicReference<UserList>();
		MobilePlatform.getUserList(Arrays.asList(friend, stranger), (result, list) -> byKey.set(list));
		// Looking up by user keys returns both accounts, and searching by phone number finds the
		// stranger.
		assertEquals(2, Sdk.await(byKey).getUsers().size());
		AtomicReference<UserList> byPhone = new AtomicReference<UserList>();
		MobilePlatform.getUserList(MobilePlatform.SEARCH_TYPE_PHONE_NUMBER, Arrays.asList("010-3333"), (result, list) -> byPhone.set(list));
		assertEquals(stranger, Sdk.await(byPhone).getUsers().get(0).getUserKey());

		// The provider is registered under ContactsContract.AUTHORITY before addBuddyFromContact
		// runs, so the contact query reaches it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		AtomicReference<Result> added = new AtomicReference<Result>();
		MobilePlatform.addBuddyFromContact(activity, added::set);
		assertEquals("1 buddies added", Sdk.await(added).getMessage());
		AtomicReference<List<User>> buddies = new AtomicReference<List<User>>();
		MobilePlatform.getBuddyList(activity, (result, list) -> buddies.set(list.getBuddies()));
		assertEquals(friend, Sdk.await(buddies).get(0).getUserKey());
		assertEquals(1, buddies.get().size());
		AtomicReference<UserList> invite = new AtomicReference<UserList>();
		MobilePlatform.getInviteList(activity, (result, list) -> invite.set(list));
		// The stranger, who is not a buddy, is the first entry in the invite list.
		assertEquals(stranger, Sdk.await(invite).getUsers().get(0).getUserKey());

		AtomicReference<Result> sent = new AtomicReference<Result>();
		MobilePlatform.sendMessage(friend, "Play with me", sent::set, null);
		assertTrue(Sdk.await(sent).isSuccess());
		// The server records the message with the sender's key under "from" and its text under
		// "message".
		JSONObject message = server.accounts.messages.get(0);
		assertEquals(me, message.getString("from"));
		assertEquals("Play with me", message.getString("message"));
		sent.set(null);
		MobilePlatform.sendMessage("U0", "hello?", sent::set, null);
		// "U0" is no known user key, so the send fails with INVALID_PARAM.
		assertEquals(Result.INVALID_PARAM, Sdk.await(sent).getResponse());
	}

	@Test
	public void callsTheChannelLacksAnswerNotSupportedWithoutTheServer() throws Exception {
		AtomicReference<Object[]> early = new AtomicReference<Object[]>();
		MobilePlatform.signIn(activity, (result, userKey) -> early.set(new Object[] {result, userKey}));
		// signIn before any initialization answers NOT_SUPPORTED.
		assertEquals(Result.NOT_SUPPORTED, ((Result) Sdk.await(early)[0]).getResponse());
		Sdk.initializePlatform(activity);
		AtomicReference<Result> auth = new AtomicReference<Result>();
		MobilePlatform.mobileSelfAuth(activity, false, auth::set);
		assertEquals(Result.NOT_SUPPORTED, Sdk.await(auth).getResponse());
		assertTrue(server.accounts.users.isEmpty());
		// After initialization, mobileSelfAuth also answers NOT_SUPPORTED, creates no server user
		// and leaves the Manager's channel data null.
		assertTrue(Manager.getInstance().getChannelData() == null);
	}
}
