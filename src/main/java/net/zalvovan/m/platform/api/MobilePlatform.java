/*
 * A static facade that forwards calls to the Manager singleton and reads or writes tuning values
 * held in Session. Nearly every public method follows one pattern: it logs the call, gets
 * Manager.getInstance(), and calls the matching Manager method. It passes in an anonymous listener
 * of the same type, which logs the result and then hands it to the caller's listener if one was
 * given. The class holds no instance state; shared state lives in Manager and Session. Two nested
 * enums turn typed choices into the string codes that Manager receives.
 */
package net.zalvovan.m.platform.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.Session;
import net.zalvovan.m.platform.api.exception.ZalvovanException;
import net.zalvovan.m.platform.api.exception.ZalvovanNullPointerException;
import net.zalvovan.m.platform.api.listener.AccessListener;
import net.zalvovan.m.platform.api.listener.AddBuddyFromChannelListener;
import net.zalvovan.m.platform.api.listener.AddBuddyFromContactListener;
import net.zalvovan.m.platform.api.listener.BuddyListListener;
import net.zalvovan.m.platform.api.listener.ChannelBuddyListListener;
import net.zalvovan.m.platform.api.listener.ChannelUserListListener;
import net.zalvovan.m.platform.api.listener.ChannelUserListener;
import net.zalvovan.m.platform.api.listener.CreatePopupListener;
import net.zalvovan.m.platform.api.listener.CustomerSupportListener;
import net.zalvovan.m.platform.api.listener.DetectHackToolListener;
import net.zalvovan.m.platform.api.listener.DisconnectFromChannelListener;
import net.zalvovan.m.platform.api.listener.EnablePushNotificationListener;
import net.zalvovan.m.platform.api.listener.ExecuteListener;
import net.zalvovan.m.platform.api.listener.GetPushNotificationListener;
import net.zalvovan.m.platform.api.listener.InitializeListener;
import net.zalvovan.m.platform.api.listener.ModifyIdListener;
import net.zalvovan.m.platform.api.listener.ModifyPasswordListener;
import net.zalvovan.m.platform.api.listener.ModifyPhoneNumberListener;
import net.zalvovan.m.platform.api.listener.SelfAuthListener;
import net.zalvovan.m.platform.api.listener.SendMessageListener;
import net.zalvovan.m.platform.api.listener.SendPushListener;
import net.zalvovan.m.platform.api.listener.SetNicknameListener;
import net.zalvovan.m.platform.api.listener.SetUserListener;
import net.zalvovan.m.platform.api.listener.ShowAchievementListener;
import net.zalvovan.m.platform.api.listener.ShowCouponListener;
import net.zalvovan.m.platform.api.listener.SignInListener;
import net.zalvovan.m.platform.api.listener.SignOutListener;
import net.zalvovan.m.platform.api.listener.SignUpListener;
import net.zalvovan.m.platform.api.listener.UserLinkedStateListener;
import net.zalvovan.m.platform.api.listener.UserListListener;
import net.zalvovan.m.platform.api.listener.UserListener;
import net.zalvovan.m.platform.api.model.BuddyList;
import net.zalvovan.m.platform.api.model.ChannelBuddyList;
import net.zalvovan.m.platform.api.model.ChannelUser;
import net.zalvovan.m.platform.api.model.ChannelUserList;
import net.zalvovan.m.platform.api.model.User;
import net.zalvovan.m.platform.api.model.UserLinkedState;
import net.zalvovan.m.platform.api.model.UserList;
import net.zalvovan.m.platform.manager.Manager;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static members and constants; the private constructor means callers never create an
 * instance.
 */
public class MobilePlatform {

	/**
	 * Log tag used for every entry this class writes, including the callback logs written from
	 * inside the wrapper listeners.
	 */
	private static final String TAG = "MobilePlatform";

	/**
	 * Values for the searchType argument of getUserList. The overload that takes only a key list
	 * always passes 0, which is SEARCH_TYPE_USERKEY.
	 */
	public static final int SEARCH_TYPE_USERKEY = 0;
	public static final int SEARCH_TYPE_PHONE_NUMBER = 1;

	/**
	 * Values for setUser's setUserType. They are passed to setUserExternal unchanged and are not
	 * range-checked here.
	 */
	public static final int SET_USER_TYPE_EVERY_ZALVOVAN = 0;
	public static final int SET_USER_TYPE_PHONE_NUMBER = 1;
	public static final int SET_USER_TYPE_FACEBOOK = 2;

	/**
	 * Bit flags for detectHackTool's monitorType. They can be ORed together, so HTM_ALL is 1 | 2 =
	 * 3, with both bits set.
	 */
	public static final int HTM_RUNNING_APPS = 1;
	public static final int HTM_INSTALLED_APPS = 2;
	public static final int HTM_ALL = HTM_RUNNING_APPS | HTM_INSTALLED_APPS;

	/**
	 * Reported by getVersion under the key "platform-api".
	 */
	static final String VERSION = "2.2.5_r1";
	/**
	 * Package-private keys, visible only to classes in this package.
	 */
	static final String CHANNEL = "channel";
	static final String LOCALE = "locale";

	/**
	 * Private, so callers use the static methods only.
	 */
	private MobilePlatform()
	{
	}

	/**
	 * Builds a new map on each call. Manager fills it with its own entries first, and then
	 * "platform-api" is written last, replacing any entry with that key that Manager added. If no
	 * Manager instance exists, the result holds only that one entry, for example
	 * {"platform-api"="2.2.5_r1"}.
	 */
	public static Map<String, String> getVersion()
	{
		Manager manager = Manager.getInstance();

		Map<String, String> results = new HashMap<String, String>();
		// This is the only place in the class that tolerates a null Manager; the other methods
		// call it directly.
		if (manager != null)
		{
			manager.getVersion(results);
		}

		results.put("platform-api", VERSION);

		return results;
	}

	/**
	 * Starts initialization without an environment resource. Completion is reported asynchronously
	 * through the listener, not by the return of this method.
	 */
	public static void initialize(Activity activity, final InitializeListener listener)
	{
		android.util.Log.i(TAG, "initialize");

		// The listener is copied into a final local so the anonymous wrapper can capture it. Every
		// other forwarding method below repeats this step.
		final InitializeListener fListener = listener;

		Manager manager = Manager.getInstance();
		// The wrapper lets this class log every result before the caller sees it. The caller's
		// listener is called from inside the wrapper, so it fires only when Manager fires the
		// wrapper.
		manager.initialize(activity, new InitializeListener() {
			@Override
			public void onInitialized(Result result) {
				// Session's country code and constants are read and logged only after a successful
				// result. On failure only the generic result line below is written.
				if(result.isSuccess()) {
					Log.i(TAG, "Country Code : " + Session.getCountryCode());
					Map<String, String> gmc2Data = Session.getConstants();

					// Checks for null before calling toString, so an absent constants map logs
					// "null" instead of throwing inside the callback.
					if(gmc2Data != null)
						Log.i(TAG, "GMC2 Data : " + gmc2Data.toString());
					else
						Log.i(TAG, "GMC2 Data : null");
				}

				Log.i(TAG, "initialize_callback result:" + result);
				// The caller may pass a null listener. The result is then still logged but goes
				// nowhere else; the same rule holds for every wrapper in this class.
				if (fListener != null)
				{
					fListener.onInitialized(result);
				}
			}
		});
	}

	/**
	 * Initializes with an environment resource. It fails fast with ZalvovanNullPointerException
	 * when no Manager instance exists, instead of a bare NullPointerException on the next line.
	 * JSONException and XmlPullParserException may also propagate from parsing the environment
	 * resource.
	 */
	public static void initialize(Activity activity, int environmentResourceId, final InitializeListener listener) throws ZalvovanException, JSONException, XmlPullParserException
	{
		android.util.Log.i(TAG, "initialize");

		final InitializeListener fListener = listener;

		Manager manager = Manager.getInstance();
		if (manager == null)
		{
			throw new ZalvovanNullPointerException("Cannot create Manager class by wrong environments.");
		}
		// Unlike the first overload, the success branch here does not log the Session values. It
		// only logs the result and forwards it.
		manager.initialize(activity, environmentResourceId, new InitializeListener() {
			@Override
			public void onInitialized(Result result) {
				Log.i(TAG, "initialize_callback result:" + result);
				if (fListener != null)
				{
					fListener.onInitialized(result);
				}
			}
		});
	}

	/**
	 * Reads straight from Session, the same store the setters below write, so a value set here is
	 * what the getter returns next.
	 */
	public static int getMaxGameLogDataCount()
	{
		return Session.getMaxGameLogDataCount();
	}

	/**
	 * The interval is in minutes, matching the unit of setSendGameLogDataIntervalMin.
	 */
	public static int getSendGameLogDataIntervalMin()
	{
		return Session.getSendGameLogDataIntervalMin();
	}

	/**
	 * Returns Session's timeout value as is; the setter below takes seconds.
	 */
	public static int getHttpTimeout()
	{
		return Session.getHttpTimeout();
	}

	public static boolean isUseHeartBeat()
	{
		return Session.isUseHeartBeat();
	}

	/**
	 * Setters pass values to Session without validation: zero, negative or very large counts and
	 * intervals reach Session unchanged.
	 */
	public static void setMaxGameLogDataCount(int count)
	{
		Session.setMaxGameLogDataCount(count);
	}

	public static void setSendGameLogDataIntervalMin(int minute)
	{
		Session.setSendGameLogDataIntervalMin(minute);
	}

	/**
	 * The parameter is in seconds and goes to Session.setHttpTimeoutSec, whose name differs from
	 * the getter's.
	 */
	public static void setHttpTimeout(int second)
	{
		Session.setHttpTimeoutSec(second);
	}

	public static void setUseHeartBeat(boolean isUse)
	{
		Session.setUseHeartBeat(isUse);
	}

	/**
	 * These lifecycle methods only log and forward the Context to Manager; they return nothing and
	 * take no listener.
	 */
	public static void onResume(Context context)
	{
		Log.i(TAG, "onResume");

		Manager manager = Manager.getInstance();
		manager.onResume(context);
	}

	public static void onPause(Context context)
	{
		Log.i(TAG, "onPause");

		Manager manager = Manager.getInstance();
		manager.onPause(context);
	}

	public static void onStop(Context context)
	{
		Log.i(TAG, "onStop");

		Manager manager = Manager.getInstance();
		manager.onStop(context);
	}

	/**
	 * Named destroy rather than onDestroy, but it forwards to Manager.destroy in the same way as
	 * the other lifecycle methods.
	 */
	public static void destroy(Context context)
	{
		Log.i(TAG, "destroy");

		Manager manager = Manager.getInstance();
		manager.destroy(context);
	}

	/**
	 * Passes the request code, result code and Intent to Manager unchanged; this class does no
	 * filtering.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "onActivityResult");

		Manager manager = Manager.getInstance();
		manager.onActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * Sign-in without a channel code. The result and the userKey arrive later through the
	 * listener, and the userKey is logged as received.
	 */
	public static void signIn(Activity activity, final SignInListener listener)
	{
		Log.i(TAG, "signIn");

		final SignInListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.signInExternal(activity, new SignInListener() {
			@Override
			public void onSignIn(Result result, String userKey) {
				Log.i(TAG, "signIn_callback result:" + result + ",userKey:" + userKey);
				if (fListener != null)
				{
					fListener.onSignIn(result, userKey);
				}
			}
		});
	}

	/**
	 * Same as the overload above, but also passes channelCode to Manager and logs it before the
	 * call.
	 */
	public static void signIn(final String channelCode, Activity activity, final SignInListener listener)
	{
		Log.i(TAG, "signIn channelCode:" + channelCode);

		final SignInListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.signInExternal(channelCode, activity, new SignInListener() {
			@Override
			public void onSignIn(Result result, String userKey) {
				Log.i(TAG, "signIn_callback result:" + result + ",userKey:" + userKey);
				if (fListener != null)
				{
					fListener.onSignIn(result, userKey);
				}
			}
		});
	}

	/**
	 * Calls Manager's persisted sign-in variant. It reports through the same SignInListener shape,
	 * with a result and a userKey.
	 */
	public static void persistedSignIn(Activity activity, final SignInListener listener)
	{
		Log.i(TAG, "persistedSignIn");

		final SignInListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.persistedSignInExternal(activity, new SignInListener() {
			@Override
			public void onSignIn(Result result, String userKey) {
				Log.i(TAG, "persistedSignIn_callback result:" + result + ",userKey:" + userKey);
				if (fListener != null)
				{
					fListener.onSignIn(result, userKey);
				}
			}
		});
	}

	/**
	 * Sign-up reports a result and a userKey in the same way sign-in does.
	 */
	public static void signUp(Activity activity, final SignUpListener listener)
	{
		Log.i(TAG, "signUp");

		final SignUpListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.signUpExternal(activity, new SignUpListener() {
			@Override
			public void onSignUp(Result result, String userKey) {
				Log.i(TAG, "signUp_callback result:" + result + ",userKey:" + userKey);
				if (fListener != null)
				{
					fListener.onSignUp(result, userKey);
				}
			}
		});
	}

	public static void signOut(Activity activity, final SignOutListener listener)
	{
		Log.i(TAG, "signOut");

		final SignOutListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.signOutExternal(activity, new SignOutListener() {
			@Override
			public void onSignOut(Result result) {
				Log.i(TAG, "signOut_callback result:" + result);
				if (fListener != null)
				{
					fListener.onSignOut(result);
				}
			}
		});
	}

	/**
	 * Disconnects from the given channel. Only a result is returned, and the channel code is
	 * logged before the call.
	 */
	public static void disconnectFromCannel(final String channelCode, final DisconnectFromChannelListener listener)
	{
		Log.i(TAG, "disconnectFromCannel channelCode:" + channelCode);

		final DisconnectFromChannelListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.disconnectFromChannelExternal(channelCode, new DisconnectFromChannelListener() {

			@Override
			public void onDisconnected(Result result) {
				Log.i(TAG, "disconnectFromCannel_callback result:" + result);
				if (fListener != null)
				{
					fListener.onDisconnected(result);
				}
			}
		});
	}

	/**
	 * A synchronous query; the Manager value is logged as "true" or "false" and returned
	 * unchanged.
	 */
	public static boolean isSigned(Context context)
	{
		Manager manager = Manager.getInstance();
		boolean res = manager.isSigned(context);
		Log.i(TAG, "isSigned_return:" + (res ? "true" : "false"));
		return res;
	}

	/**
	 * A synchronous getter. Unlike getUserToken, it writes the returned key to the log as is.
	 */
	public static String getUserKey()
	{
		Manager manager = Manager.getInstance();
		String res = manager.getUserKey();
		Log.i(TAG, "getUserKey_return:" + res);
		return res;
	}

	public static String getUserToken()
	{
		Manager manager = Manager.getInstance();
		String res = manager.getUserToken();
		// the token itself is not written to the log
		Log.i(TAG, "getUserToken_return:" + (res == null ? "null" : "***"));
		return res;
	}

	/**
	 * getPinId, getCountryCode and getChannelData each log the Manager value and return it
	 * unchanged, null included.
	 */
	public static String getPinId()
	{
		Manager manager = Manager.getInstance();
		String res = manager.getPinId();
		Log.i(TAG, "getPinId_return:" + res);
		return res;
	}

	public static String getCountryCode()
	{
		Manager manager = Manager.getInstance();
		String res = manager.getCountryCode();
		Log.i(TAG, "getCountryCode_return:" + res);
		return res;
	}

	public static JSONObject getChannelData()
	{
		Manager manager = Manager.getInstance();
		JSONObject res = manager.getChannelData();
		Log.i(TAG, "getChannelData_return:" + res);
		return res;
	}

	/**
	 * The three modify methods differ only in which Manager method they call. Each one reports a
	 * single result through an onModified callback.
	 */
	public static void modifyId(Activity activity, final ModifyIdListener listener)
	{
		Log.i(TAG, "modifyId");

		final ModifyIdListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.modifyIdExternal(activity, new ModifyIdListener() {
			@Override
			public void onModified(Result result) {
				Log.i(TAG, "modifyId_callback result:" + result);
				if (fListener != null)
				{
					fListener.onModified(result);
				}
			}
		});
	}

	public static void modifyPassword(Activity activity, final ModifyPasswordListener listener)
	{
		Log.i(TAG, "modifyPassword");

		final ModifyPasswordListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.modifyPasswordExternal(activity, new ModifyPasswordListener() {
			@Override
			public void onModified(Result result) {
				Log.i(TAG, "modifyPassword_callback result:" + result);
				if (fListener != null)
				{
					fListener.onModified(result);
				}
			}
		});
	}

	public static void modifyPhoneNumber(Activity activity, final ModifyPhoneNumberListener listener)
	{
		Log.i(TAG, "modifyPhoneNumber");

		final ModifyPhoneNumberListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.modifyPhoneNumberExternal(activity, new ModifyPhoneNumberListener() {
			@Override
			public void onModified(Result result) {
				Log.i(TAG, "modifyPhoneNumber_callback result:" + result);
				if (fListener != null)
				{
					fListener.onModified(result);
				}
			}
		});
	}

	/**
	 * The nickname listener's callback is named onCreate, and the wrapper forwards it under that
	 * name.
	 */
	public static void setNickname(Activity activity, final SetNicknameListener listener)
	{
		Log.i(TAG, "setNickname");

		final SetNicknameListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.setNicknameExternal(activity, new SetNicknameListener() {

			@Override
			public void onCreate(Result result) {
				Log.i(TAG, "setNickname_callback result:" + result);
				if (fListener != null)
				{
					fListener.onCreate(result);
				}
			}
		});
	}

	/**
	 * showPolicy and showStipulation take no listener, so the caller gets no completion signal
	 * from this class.
	 */
	public static void showPolicy(Activity activity)
	{
		Log.i(TAG, "showPolicy");

		Manager manager = Manager.getInstance();
		manager.showPolicyExternal(activity);
	}

	public static void showStipulation(Activity activity)
	{
		Log.i(TAG, "showStipulation");

		Manager manager = Manager.getInstance();
		manager.showStipulationExternal(activity);
	}

	/**
	 * Returns the Popup at once from createPopupExternal. The creation result arrives separately
	 * and later through the listener.
	 */
	public static Popup createPopup(Activity activity, boolean isFullScreen, final CreatePopupListener listener)
	{
		Log.i(TAG, "createPopup isFullScreen:" + (isFullScreen ? "true" : "false"));

		final CreatePopupListener fListener = listener;

		Manager manager = Manager.getInstance();
		return manager.createPopupExternal(activity, isFullScreen, new CreatePopupListener() {

			@Override
			public void onCreate(Result result) {
				Log.i(TAG, "createPopup_callback result:" + result);
				if (fListener != null)
				{
					fListener.onCreate(result);
				}
			}
		});
	}

	/**
	 * The coupon listener has three result-less callbacks: closed, failed and reward. The wrapper
	 * forwards each one to the caller's method of the same name, and each is logged under the
	 * "createPopup_callback" label.
	 */
	public static void showCoupon(Activity activity, Map<String, String> params, final ShowCouponListener listener)
	{
		Log.i(TAG, "showCoupon params:" + params);

		final ShowCouponListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.showCouponExternal(activity, params, new ShowCouponListener() {
			@Override
			public void onClosed() {
				Log.i(TAG, "createPopup_callback onClosed()");
				if (fListener != null)
				{
					fListener.onClosed();
				}
			}

			@Override
			public void onFailed() {
				Log.i(TAG, "createPopup_callback onFailed()");
				if (fListener != null)
				{
					fListener.onFailed();
				}
			}

			@Override
			public void onReward() {
				Log.i(TAG, "createPopup_callback onReward()");
				if (fListener != null)
				{
					fListener.onReward();
				}
			}
		});
	}

	/**
	 * Same three-callback shape as showCoupon, logged under the "showAchievement_callback" label.
	 */
	public static void showAchievement(Activity activity, Map<String, String> params, final ShowAchievementListener listener)
	{
		Log.i(TAG, "showAchievement params:" + params);

		final ShowAchievementListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.showAchievementExternal(activity, params, new ShowAchievementListener() {

			@Override
			public void onClosed() {
				Log.i(TAG, "showAchievement_callback onClosed()");
				if (fListener != null)
				{
					fListener.onClosed();
				}
			}

			@Override
			public void onFailed() {
				Log.i(TAG, "showAchievement_callback onFailed()");
				if (fListener != null)
				{
					fListener.onFailed();
				}
			}

			@Override
			public void onReward() {
				Log.i(TAG, "showAchievement_callback onReward()");
				if (fListener != null)
				{
					fListener.onReward();
				}
			}
		});
	}

	/**
	 * Opens the consult screen and reports one completion result through CustomerSupportListener.
	 */
	public static void showConsult(Activity activity, final CustomerSupportListener listener)
	{
		Log.i(TAG, "showConsult");

		final CustomerSupportListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.showConsultExternal(activity, new CustomerSupportListener() {

			@Override
			public void onCompleted(Result result) {
				Log.i(TAG, "showConsult_callback result:" + result);
				if (fListener != null)
				{
					fListener.onCompleted(result);
				}
			}
		});
	}

	/**
	 * Maps each support page to the string code Manager receives. For example, MY_CONSULT_LIST
	 * sends "myList".
	 */
	public enum CustomerSupportPage
	{
		HOME ("home"),
		FAQ ("faq"),
		CONSULT ("consult"),
		GUIDE ("guide"),
		MY_CONSULT_LIST ("myList")
		;

		private final String value;

		CustomerSupportPage(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	/**
	 * Manager receives the page's string code, not the enum value.
	 */
	public static void showCustomerSupport(Activity activity, CustomerSupportPage page, final CustomerSupportListener listener)
	{
		Log.i(TAG, "showCustomerSupport");

		// A null page falls back to HOME, so Manager receives "home" instead of a
		// NullPointerException being thrown from page.getValue().
		if (page == null)
		{
			page = CustomerSupportPage.HOME;
		}

		final CustomerSupportListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.showCustomerSupportExternal(activity, page.getValue(), new CustomerSupportListener() {

			@Override
			public void onCompleted(Result result) {
				Log.i(TAG, "showCustomerSupport_callback result:" + result);
				if (fListener != null)
				{
					fListener.onCompleted(result);
				}
			}
		});
	}

	/**
	 * Shares CustomerSupportListener with the support screens; completion is reported through
	 * onCompleted.
	 */
	public static void showReview(Activity activity, final CustomerSupportListener listener)
	{
		Log.i(TAG, "showReview");

		final CustomerSupportListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.showReviewExternal(activity, new CustomerSupportListener() {

			@Override
			public void onCompleted(Result result) {
				Log.i(TAG, "showReview_callback result:" + result);
				if (fListener != null)
				{
					fListener.onCompleted(result);
				}
			}
		});
	}

	/**
	 * monitorType is a bitmask of the HTM_* flags and is passed through unchanged. The listener
	 * gets a result and the path reported by Manager.
	 */
	public static void detectHackTool(Activity activity, int monitorType, final DetectHackToolListener listener)
	{
		Log.i(TAG, "detectHackTool");

		final DetectHackToolListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.detectHackToolExternal(activity, monitorType, new DetectHackToolListener() {

			@Override
			public void onDetected(Result result, String hackToolPath) {
				Log.i(TAG, "detectHackTool_callback result:" + result + ", hackToolPath:" +hackToolPath);
				if (fListener != null)
				{
					fListener.onDetected(result, hackToolPath);
				}
			}
		});
	}

	/**
	 * Asynchronous read of the push setting; the listener receives the result together with the
	 * enabled flag.
	 */
	public static void getPushNotification(Context context, final GetPushNotificationListener listener)
	{
		Log.i(TAG, "getPushNotification");

		final GetPushNotificationListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getPushNotificationExternal(context, new GetPushNotificationListener() {
			@Override
			public void onGetPushNotification(Result result, boolean enable) {
				Log.i(TAG, "getPushNotification_callback result:" + result + ", enable:" + (enable ? "true" : "false"));
				if (fListener != null)
				{
					fListener.onGetPushNotification(result, enable);
				}
			}
		});
	}

	/**
	 * The requested flag is logged before the call. Only a result is returned, not the new state.
	 */
	public static void enablePushNotification(Context context, boolean enable, final EnablePushNotificationListener listener)
	{
		Log.i(TAG, "enablePushNotification enable:" + (enable ? "true" : "false"));

		final EnablePushNotificationListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.enablePushNotificationExternal(context, enable, new EnablePushNotificationListener() {
			@Override
			public void onEnablePushNotification(Result result) {
				Log.i(TAG, "enablePushNotification_callback result:" + result);
				if (fListener != null)
				{
					fListener.onEnablePushNotification(result);
				}
			}
		});
	}

	/**
	 * Push parameters are an untyped Map<String, Object>, passed on as is after the whole map is
	 * logged.
	 */
	public static void sendPush(Context context, Map<String, Object> params, final SendPushListener listener)
	{
		Log.i(TAG, "sendPush params:" + params);

		final SendPushListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.sendPushExternal(context, params, new SendPushListener() {
			@Override
			public void onSend(Result result) {
				Log.i(TAG, "sendPush_callback result:" + result);
				if (fListener != null)
				{
					fListener.onSend(result);
				}
			}
		});
	}

	/**
	 * Takes no listener, so the caller learns nothing about whether delivery succeeded. Batching
	 * is governed by the Session game-log count and interval settings above.
	 */
	public static void sendGameLog(Context context, Map<String, Object> params)
	{
		Log.i(TAG, "sendGameLog params:" + params);

		Manager manager = Manager.getInstance();
		manager.sendGameLogExternal(context, params);
	}

	/**
	 * The access callback delivers a result and a nickname, and both are logged.
	 */
	public static void access(Activity activity, final AccessListener listener)
	{
		Log.i(TAG, "access");

		final AccessListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.accessExternal(activity, new AccessListener() {
			@Override
			public void onAccess(Result result, String nickName) {
				Log.i(TAG, "access_callback result:" + result + ", nickname:" + nickName);
				if (fListener != null)
				{
					fListener.onAccess(result, nickName);
				}
			}
		});
	}

	public static void setUser(Activity activity, int setUserType, final SetUserListener listener)
	{
		Log.i(TAG, "setUser setUserType:" + setUserType);

		final SetUserListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.setUserExternal(activity, setUserType, new SetUserListener() {
			@Override
			public void onCompleted(Result result) {
				Log.i(TAG, "setUser_callback result:" + result);
				if (fListener != null)
				{
					fListener.onCompleted(result);
				}
			}
		});
	}

	/**
	 * Delegates to getZalvovanUserExternal; the listener receives a User model.
	 */
	public static void getUser(Activity activity, final UserListener listener)
	{
		Log.i(TAG, "getUser");

		final UserListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getZalvovanUserExternal(activity, new UserListener() {
			@Override
			public void onReceiveUser(Result result, User user) {
				Log.i(TAG, "getUser_callback result:" + result + ", user:" + user);
				if (fListener != null)
				{
					fListener.onReceiveUser(result, user);
				}
			}
		});
	}

	public static void getUserLinkedState(Activity activity, final UserLinkedStateListener listener)
	{
		Log.i(TAG, "getUserLinkedState");

		final UserLinkedStateListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getUserLinkedStateExternal(activity, new UserLinkedStateListener() {
			@Override
			public void onCompleted(Result result, UserLinkedState userLinkedState) {
				Log.i(TAG, "getUserLinkedState_callback result:" + result + ", userLinkedState:" + userLinkedState);
				if (fListener != null)
				{
					fListener.onCompleted(result, userLinkedState);
				}
			}
		});
	}

	/**
	 * A convenience overload. It fixes the search type at 0 (SEARCH_TYPE_USERKEY), so the list
	 * entries are treated as user keys.
	 */
	public static void getUserList(List<String> userKeyList, final UserListListener listener)
	{
		Log.i(TAG, "getUserList userKeyList:" + userKeyList);

		final UserListListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getUserListExternal(0, userKeyList, new UserListListener() {
			@Override
			public void onReceiveUserList(Result result, UserList userList) {
				Log.i(TAG, "getUserList_callback result:" + result + ", userList:" + userList);
				if (fListener != null)
				{
					fListener.onReceiveUserList(result, userList);
				}
			}
		});
	}

	/**
	 * searchType chooses how dataList is read, such as user keys or phone numbers; the list is
	 * passed through unchanged.
	 */
	public static void getUserList(int searchType, List<String> dataList, final UserListListener listener)
	{
		Log.i(TAG, "getUserList searchType:" + searchType + ", dataList:" + dataList);

		final UserListListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getUserListExternal(searchType, dataList, new UserListListener() {
			@Override
			public void onReceiveUserList(Result result, UserList userList) {
				Log.i(TAG, "getUserList_callback result:" + result + ", userList:" + userList);
				if (fListener != null)
				{
					fListener.onReceiveUserList(result, userList);
				}
			}
		});
	}

	/**
	 * getBuddyList and getInviteList each fetch a list for the signed context. The invite list is
	 * returned as a UserList, not a BuddyList.
	 */
	public static void getBuddyList(Activity activity, final BuddyListListener listener)
	{
		Log.i(TAG, "getBuddyList");

		final BuddyListListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getZalvovanBuddyListExternal(activity, new BuddyListListener() {
			@Override
			public void onReceiveBuddyList(Result result, BuddyList buddyList) {
				Log.i(TAG, "getBuddyList_callback result:" + result + ", buddyList:" + buddyList);
				if (fListener != null)
				{
					fListener.onReceiveBuddyList(result, buddyList);
				}
			}
		});
	}

	public static void getInviteList(Activity activity, final UserListListener listener)
	{
		Log.i(TAG, "getInviteList");

		final UserListListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getInviteListExternal(activity, new UserListListener() {
			@Override
			public void onReceiveUserList(Result result, UserList userList) {
				Log.i(TAG, "getInviteList_callback result:" + result + ", userList:" + userList);
				if (fListener != null)
				{
					fListener.onReceiveUserList(result, userList);
				}
			}
		});
	}

	/**
	 * Reports only a result; the added buddies themselves are not passed back through this
	 * listener.
	 */
	public static void addBuddyFromContact(Activity activity, final AddBuddyFromContactListener listener)
	{
		Log.i(TAG, "addBuddyFromContact");

		final AddBuddyFromContactListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.addBuddyFromContactExternal(activity, new AddBuddyFromContactListener() {

			@Override
			public void onReceive(Result result) {
				Log.i(TAG, "addBuddyFromContact_callback result:" + result);
				if (fListener != null)
				{
					fListener.onReceive(result);
				}
			}
		});
	}

	/**
	 * The optional extra object is passed as Manager's last argument, after the wrapper listener.
	 * The user key and message text are logged before sending.
	 */
	public static void sendMessage(String userKey, String message, final SendMessageListener listener, Object extra)
	{
		Log.i(TAG, "sendMessage userKey:" + userKey + ", message:" + message);

		final SendMessageListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.sendTalkExternal(userKey, message, new SendMessageListener() {
			@Override
			public void onSend(Result result) {
				Log.i(TAG, "sendMessage_callback result:" + result);
				if (fListener != null)
				{
					fListener.onSend(result);
				}
			}
		}, extra);
	}

	/**
	 * Maps each function to the string code that execute sends to Manager. For example,
	 * UPLOAD_SCORE sends "upload_score". The last two constants form a separate group for one
	 * external channel.
	 */
	public enum FunctionCode
	{
		GET_USER ("get_user"),
		GET_BUDDY_LIST ("get_buddy_list"),
		GET_CONTACT_BUDDY_LIST ("get_contact_buddy_list"),
		INVITE_BUDDY ("invite_buddy"),
		ADD_BUDDY ("add_buddy"),
		UPLOAD_SCORE ("upload_score"),
		GET_BUDDY_RANK ("get_buddy_rank"),
		GET_RANK ("get_rank"),
		SEND_MESSAGE ("send_message"),
		SHARE_SNS ("share_sns"),
		UPDATE_PROFILE ("update_profile"),

		KAKAO_UNREGISTER ("kakao_unregister"),
		KAKAO_GET_EXECUTE_URI ("kakao_get_execute_uri"),
		;

		private final String value;

		FunctionCode(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	/**
	 * functionCode.getValue() runs on the caller's thread before Manager is reached, so a null
	 * functionCode throws NullPointerException here.
	 */
	public static void execute(Activity activity, FunctionCode functionCode, Bundle parameters, Object extra, final ExecuteListener listener)
	{
		Log.i(TAG, "execute functionCode:" + functionCode + ", parameters:" + parameters);

		final ExecuteListener fListener = listener;

		Manager manager = Manager.getInstance();
		// Unlike the other wrappers, this callback receives a raw JSONObject instead of a Result.
		// It is logged and forwarded as is.
		manager.executeExternal(activity, functionCode.getValue(), parameters, extra, new ExecuteListener() {
			@Override
			public void onCompleted(JSONObject result) {
				Log.i(TAG, "execute_callback result:" + result);
				if (fListener != null)
				{
					fListener.onCompleted(result);
				}
			}
		});
	}

	/**
	 * The channel user listener has two overloads of its callback, one with a ChannelUser model
	 * and one with a raw JSONObject. The wrapper forwards each to the caller's overload of the
	 * same shape.
	 */
	public static void getChannelUser(Activity activity, final ChannelUserListener listener)
	{
		Log.i(TAG, "getChannelUser");

		final ChannelUserListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getChannelUserExternal(activity, new ChannelUserListener() {

			@Override
			public void onReceiveChannelUser(Result result, ChannelUser channelUser) {
				Log.i(TAG, "getChannelUser_callback result:" + result + ", channelUser:" + channelUser);
				if (fListener != null)
				{
					fListener.onReceiveChannelUser(result, channelUser);
				}
			}

			@Override
			public void onReceiveChannelUser(Result result, JSONObject channelUser) {
				Log.i(TAG, "getChannelUser_callback result:" + result + ", channelUser:" + channelUser);
				if (fListener != null)
				{
					fListener.onReceiveChannelUser(result, channelUser);
				}
			}
		});
	}

	/**
	 * Looks up channel users by ID. This listener has only the typed ChannelUserList callback.
	 */
	public static void getChannelUserList(List<String> channelUserIdList, final ChannelUserListListener listener)
	{
		Log.i(TAG, "getChannelUserList channelUserIdList:" + channelUserIdList);

		final ChannelUserListListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getChannelUserListExternal(channelUserIdList, new ChannelUserListListener() {

			@Override
			public void onReceiveChannelUserList(Result result, ChannelUserList channelUserList) {
				Log.i(TAG, "getChannelUserList_callback result:" + result + ", channelUserList:" + channelUserList);
				if (fListener != null)
				{
					fListener.onReceiveChannelUserList(result, channelUserList);
				}
			}
		});
	}

	/**
	 * As with getChannelUser, both the typed and the JSONObject callbacks are wrapped and
	 * forwarded. Both are logged with the "channelUserList" label.
	 */
	public static void getChannelBuddyList(Activity activity, final ChannelBuddyListListener listener)
	{
		Log.i(TAG, "getChannelBuddyList");

		final ChannelBuddyListListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.getChannelBuddyListExternal(activity, new ChannelBuddyListListener() {

			@Override
			public void onReceiveChannelBuddyList(Result result, ChannelBuddyList channelBuddyList) {
				Log.i(TAG, "getChannelBuddyList_callback result:" + result + ", channelUserList:" + channelBuddyList);
				if (fListener != null)
				{
					fListener.onReceiveChannelBuddyList(result, channelBuddyList);
				}
			}

			@Override
			public void onReceiveChannelBuddyList(Result result, JSONObject channelBuddyList) {
				Log.i(TAG, "getChannelBuddyList_callback result:" + result + ", channelUserList:" + channelBuddyList);
				if (fListener != null)
				{
					fListener.onReceiveChannelBuddyList(result, channelBuddyList);
				}
			}
		});
	}

	/**
	 * Reports only a result, in the same form as addBuddyFromContact.
	 */
	public static void addBuddyFromChannel(Activity activity, final AddBuddyFromChannelListener listener)
	{
		Log.i(TAG, "addBuddyFromChannel");

		final AddBuddyFromChannelListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.addBuddyFromChannelExternal(activity, new AddBuddyFromChannelListener() {

			@Override
			public void onReceive(Result result) {
				Log.i(TAG, "addBuddyFromChannel_callback result:" + result);
				if (fListener != null)
				{
					fListener.onReceive(result);
				}
			}
		});
	}

	/**
	 * The isPcAccount flag is logged and passed to Manager unchanged; the listener receives a
	 * single result.
	 */
	public static void mobileSelfAuth(Activity activity, boolean isPcAccount, final SelfAuthListener listener)
	{
		Log.i(TAG, "mobileSelfAuth isPcAccount:" + (isPcAccount ? "true" : "false"));

		final SelfAuthListener fListener = listener;

		Manager manager = Manager.getInstance();
		manager.mobileSelfAuthExternal(activity, isPcAccount, new SelfAuthListener() {
			@Override
			public void onSelfAuthed(Result result) {
				Log.i(TAG, "mobileSelfAuthExternal_callback result:" + result);
				if (fListener != null)
				{
					fListener.onSelfAuthed(result);
				}
			}
		});
	}
}
