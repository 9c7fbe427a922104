package com.zalvovan.chachachaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import host.StandInServer;
import net.zalvovan.m.Sdk;
import net.zalvovan.m.Unity;
import net.zalvovan.m.channel.facebook.FacebookAdapter;
import net.zalvovan.m.marblepop.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The game's plugins as its scripts call them, on the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
	/**
	 * Receiver object name with its trailing dot; a method name is appended to form the
	 * "object.method" target that Unity.last matches.
	 */
	private static final String SOCIAL = "SocialPlatform_PluginReciver.";
	private StandInServer server;
	private ActivityController<CustomUnityPlayerActivity> controller;
	private CustomUnityPlayerActivity activity;

	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		Unity.listen();
		// Both static flags would still be true from an earlier test's activity, and the wait at
		// the end of setUp would then pass before this activity finished its own init.
		CustomUnityPlayerActivity.isInit = false;
		SocialPlatformPlugins.isGuestLogin = false;
		server = StandInServer.start();
		FacebookAdapter.putUser("fb-me", "Me");
		FacebookAdapter.putUser("fb-friend", "Friend");
		FacebookAdapter.putFriend("fb-me", "fb-friend");
		FacebookAdapter.signInApp("fb-me");
		controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
		activity = controller.get();
		Sdk.await(() -> CustomUnityPlayerActivity.isInit);
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/**
	 * Returns the newest message for the target, so an answer left from earlier in the test also
	 * satisfies it; callers clear Unity.messages before a repeated call whose fresh answer they
	 * need. Times out with an AssertionError after ten seconds.
	 */
	private static String message(String method) throws Exception {
		Sdk.await(() -> Unity.last(method) != null);
		return Unity.last(method);
	}

	@Test
	public void initializeRunsThePersistedSignIn() throws Exception {
		// Resuming the activity during setup() already posted an empty OnResum message.
		assertEquals("", message("OSPlatform_PluginReciver.OnResum"));
		new SocialPlatformPlugins(activity).Initialize(true);
		assertEquals("no account on this device", message(SOCIAL + "DoLogin"));

		new SocialPlatformPlugins(activity).Login();
		message(SOCIAL + "SucceedLogin");
		// Clears the earlier DoLogin answer so the checks that follow only see answers from the
		// next Initialize.
		Unity.messages.clear();
		new SocialPlatformPlugins(activity).Initialize(true);
		assertEquals("signed in", message(SOCIAL + "AreadyLogin"));

		// Dropping the server's tokens makes the token saved on the device by the Login above
		// invalid, so Initialize falls back to DoLogin.
		server.accounts.tokens.clear();
		new SocialPlatformPlugins(activity).Initialize(true);
		assertEquals("invalid token", message(SOCIAL + "DoLogin"));
		// Without this clear, message() would return the "invalid token" answer again instead of
		// the next one.
		Unity.messages.clear();
		new SocialPlatformPlugins(activity).Initialize(true);
		// the facebook-linked account on this device must sign in with facebook again
		assertEquals("GuestLoginBtnOff", message(SOCIAL + "DoLogin"));
	}

	@Test
	public void loginAccessAndLogout() throws Exception {
		SocialPlatformPlugins social = new SocialPlatformPlugins(activity);
		// no account here yet: the guest button shows, and a refused sign-in reports the platform's message
		social.Initialize(true);
		message(SOCIAL + "DoLogin");
		// With no account in the Facebook app, Login fails and passes on the platform's own
		// message.
		FacebookAdapter.signInApp(null);
		social.Login();
		assertEquals("no account is signed in to the Facebook app", message(SOCIAL + "FailedLogin"));

		FacebookAdapter.signInApp("fb-me");
		social.Login();
		assertEquals("signed in", message(SOCIAL + "SucceedLogin"));
		social.Logout();
		assertEquals("signed out", message(SOCIAL + "SucceedLogout"));

		// The account that signed out was Facebook-linked; a guest sign-in follows.
		social.GuestLogin();
		message(SOCIAL + "SucceedLogin");
		// a guest has no nickname yet: access asks for one
		Sdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) prompt.findViewById(android.R.id.edit)).setText("Guesty");
		// The positive button submits the typed nickname; idling the main looper runs the work the
		// click posts.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Takes the first value of the server's device map as the guest's user key, then waits
		// until that user's server record carries the new nickname.
		String guest = (String) server.accounts.devices.values().iterator().next();
		Sdk.await(() -> "Guesty".equals(server.accounts.users.get(guest).optString("nickname")));
	}

	@Test
	public void localUserFriendsAndMessages() throws Exception {
		// Registers the Facebook friend on the server so the app friend list can return the
		// friend's user key.
		String friendKey = server.accounts.addChannelUser("facebook", "fb-friend", "Friend");
		SocialPlatformPlugins social = new SocialPlatformPlugins(activity);
		// GetClientID answers the resource id of client_id as a decimal string, not the string
		// resource's text.
		assertEquals(String.valueOf(R.string.client_id), social.GetClientID());
		social.Login();
		message(SOCIAL + "SucceedLogin");
		social.GetLocalUser();
		JSONObject me = new JSONObject(message(SOCIAL + "SucceedGetUserInfo"));
		assertEquals("Me", me.getString("nickname"));
		assertEquals("fb-me", me.getString("messageUserKey"));
		assertEquals("http://graph.facebook.com/fb-me/picture?type=small", me.getString("profile_image_url"));
		social.GetAppFriendList();
		JSONObject friend = new JSONObject(message(SOCIAL + "SuccessAppFriendList")).getJSONArray("played_friends").getJSONObject(0);
		assertEquals(friendKey, friend.getString("user_id"));
		social.SendMessage("fb-friend", "Come and play");
		JSONObject sent = new JSONObject(message(SOCIAL + "SuccessSendMessage"));
		assertEquals("fb-friend", sent.getJSONArray("FBID").getString(0));
		assertEquals(1, sent.getInt("FBIDCNT"));

		// After the Facebook sign-out, the friend list fails with "not signed in" and sending a
		// message fails with "UserCancel".
		FacebookAdapter.signOut(activity, result -> { });
		social.GetAppFriendList();
		assertEquals("not signed in", message(SOCIAL + "FailAppFriendList"));
		social.SendMessage("fb-friend", "again");
		assertEquals("UserCancel", message(SOCIAL + "FailSendMessage"));

		social.GuestLogin();
		// Waits for a second SucceedLogin, since message() would return the first one, from the
		// Facebook login, at once.
		Sdk.await(() -> Unity.messages.stream().filter(m -> m.startsWith(SOCIAL + "SucceedLogin")).count() == 2);
		social.GetLocalUser();
		JSONObject guest = new JSONObject(message(SOCIAL + "SucceedGetUserInfo"));
		assertEquals("GuestPlayer", guest.getString("nickname"));
		// The guest's pinid matches the pinId the server keeps for that user key.
		assertEquals(guest.getString("pinid"), server.accounts.users.get(guest.getString("user_id")).getString("pinId"));
	}

	@Test
	public void osPluginHelpers() throws Exception {
		OSPlatformPlugins os = new OSPlatformPlugins(activity);
		// The UUID is the same from two plugin instances on one activity.
		assertEquals(os.getUUID(), new OSPlatformPlugins(activity).getUUID());
		assertEquals("1.0", os.GetAppVersion());
		assertEquals(16, os.GetSystemSecretKey().length);
		// CheckHack answers empty while no listed package is installed; after installing
		// "cn.mc.sq.helper" it answers the prefix "cn.mc.sq", not the full package name.
		assertEquals("", os.CheckHack());
		PackageInfo tool = new PackageInfo();
		tool.packageName = "cn.mc.sq.helper";
		tool.applicationInfo = new ApplicationInfo();
		tool.applicationInfo.packageName = tool.packageName;
		tool.applicationInfo.processName = tool.packageName;
		shadowOf(activity.getPackageManager()).installPackage(tool);
		assertEquals("cn.mc.sq", os.CheckHack());

		float density = activity.getResources().getDisplayMetrics().density;
		// Both conversions truncate to int; for example, at density 2, 300 px gives 150 dp and 40
		// dp gives 80 px.
		assertEquals((int) (300 / density), OSPlatformPlugins.DPFromPixel(300));
		assertEquals((int) (40 * density), OSPlatformPlugins.PixelFromDP(40));

		RelativeLayout main = os.GetCurrentLayout();
		// The web view is added to the current layout by posted work, hence the looper idle before
		// counting children; DestroyWebView finds it again by the same URL.
		os.CreateWebView(10, 20, 200, 100, StandInServer.BASE + "/pages/policy");
		ShadowLooper.idleMainLooper();
		assertEquals(1, main.getChildCount());
		assertEquals(StandInServer.BASE + "/pages/policy", shadowOf((WebView) main.getChildAt(0)).getLastLoadedUrl());
		os.DestroyWebView(StandInServer.BASE + "/pages/policy");
		ShadowLooper.idleMainLooper();
		assertEquals(0, main.getChildCount());

		// Arguments are title, message, then label, target object and method for the positive
		// button and the same for the negative one.
		os.SystemAlertDialog("Quit", "Quit the game?", "Yes", "Menu", "OnQuit", "No", "Menu", "OnStay");
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive click sends empty text to its own target and nothing to the negative
		// button's target.
		assertEquals("", Unity.last("Menu.OnQuit"));
		assertNull(Unity.last("Menu.OnStay"));
		// OK with no target of its own is still no cancel
		os.SystemAlertDialog("Quit", "Quit the game?", "Yes", "", "", "No", "Menu", "OnStay");
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(Unity.last("Menu.OnStay"));
	}

	@Test
	public void installReferrerStoresTheIds() throws Exception {
		// The referrer is percent-encoded "click_id=42&partner_req_id=7"; the receiver stores
		// click_id as its bare value and partner_req_id as "partner_req_id:7".
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
				.putExtra("referrer", "click_id%3D42%26partner_req_id%3D7"));
		ShadowLooper.idleMainLooper();
		SharedPreferences prefs = activity.getSharedPreferences(GrowMobileInstallReceiver.GROW_MOBILE_INSTALL_RECEIVER, Context.MODE_PRIVATE);
		assertEquals("42", prefs.getString("click_id", null));
		assertEquals("partner_req_id:7", prefs.getString("partner_req_id", null));
	}
}
