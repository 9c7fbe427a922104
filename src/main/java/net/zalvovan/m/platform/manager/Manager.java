/*
 * Carries out the public platform calls as a lazily created singleton. initialize reads the
 * environment resource, picks the configured channel's list of available calls, and restores the
 * stored sign-in once Session reports ready. Most calls first check that list through refused,
 * then go to a channel adapter or to the account server through account, and their answers are
 * posted to the main thread through deliver before reaching the caller's listener. The sign-in
 * state (user key, token, pin id, signed channel) lives in fields mirrored in private preferences;
 * signedIn writes it and signedOut clears it. initialize must run first, because preference access
 * needs the application context it sets.
 */
package net.zalvovan.m.platform.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.m.Session;
import net.zalvovan.m.channel.callback.ExecuteCallback;
import net.zalvovan.m.channel.facebook.FacebookAdapter;
import net.zalvovan.m.channel.kakao.impl.KakaoAdapter;
import net.zalvovan.m.common.Common;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.customersupport.CustomerSupport;
import net.zalvovan.m.log.NMLog;
import net.zalvovan.m.platform.api.MobilePlatform;
import net.zalvovan.m.platform.api.Popup;
import net.zalvovan.m.platform.api.Result;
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
import net.zalvovan.m.platform.api.model.ChannelBuddy;
import net.zalvovan.m.platform.api.model.ChannelBuddyList;
import net.zalvovan.m.platform.api.model.ChannelUser;
import net.zalvovan.m.platform.api.model.ChannelUserList;
import net.zalvovan.m.platform.api.model.User;
import net.zalvovan.m.platform.api.model.UserLinkedState;
import net.zalvovan.m.platform.api.model.UserList;
import net.zalvovan.m.platform.popup.PopupImpl;
import net.zalvovan.m.push.gcm.Push;
import net.zalvovan.m.push.listener.GetRegistedDataListener;
import net.zalvovan.m.push.listener.UpdatePushListener;
import net.zalvovan.m.sharedPreference.SharedPreferencesStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The platform behind MobilePlatform: the configured channel's list of calls, the signed-in state, and the
 * account, profile and community calls on the platform's account server (the "account_url" constant).
 */
public class Manager {
	/**
	 * Domain given to each Result this class builds.
	 */
	static final String DOMAIN = "NETMARBLES_SDK";
	/**
	 * Name of the Session constant that holds the account server's base URL.
	 */
	private static final String ACCOUNT_URL = "account_url";
	/**
	 * Private preferences file for the sign-in state; signedOut clears the whole file.
	 */
	private static final String PREFS_NAME = "ZALVOVAN_PLATFORM";

	/**
	 * Created on the first getInstance call.
	 */
	private static Manager instance;

	/**
	 * The configured channel's list of available calls, consulted by refused and by the
	 * isAvailable checks.
	 */
	private final ChannelAvailableAPI api = new ChannelAvailableAPI();
	/**
	 * Posts listener answers onto the main thread.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Set by initialize; it is null before that, which onResume and onPause check for.
	 */
	private Context appContext;
	private String channel;
	private String userKey;
	private String userToken;
	private String pinId;
	/**
	 * The channel's JSON from the last successful channel sign-in.
	 */
	private JSONObject channelData;
	/**
	 * Channel code of the current sign-in; it is persisted, so restoreState brings it back after a
	 * restart.
	 */
	private String signedChannel;
	/**
	 * True only when the channel is kakao and its SDK set up successfully; it gates every kakao
	 * call.
	 */
	private boolean kakaoReady;

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized Manager getInstance() {
		if (instance == null) {
			instance = new Manager();
		}
		return instance;
	}

	/** Sends a platform log record as the signed-in user. */
	public static void sendZalvovanLog(Context context, Map<String, Object> log) {
		// A signed-out user is logged with an empty id. The caller's map is changed in place.
		String key = getInstance().userKey;
		log.put("I_ChannelUserId", key == null ? "" : key);
		log.put("I_ConnectIP", "0");
		NMLog.sendGameLog(context, log);
	}

	public static String getGameCode() {
		return Session.getGameCode();
	}

	/**
	 * Fills the caller's map with each module's version, keyed by module name.
	 */
	public void getVersion(Map<String, String> versions) {
		versions.put("common", Common.getVersion());
		versions.put("nmlog", NMLog.getVersion());
		versions.put("push", Push.getVersion());
		versions.put("customersupport", CustomerSupport.getVersion());
	}

	public void initialize(Activity activity, InitializeListener listener) {
		// getIdentifier returns 0 when no xml resource named configuration exists; getXml then
		// throws, and the catch below answers UNKNOWN with the exception text instead of throwing
		// to the caller.
		int resId = activity.getResources().getIdentifier("configuration", "xml", activity.getPackageName());
		try {
			initialize(activity, resId, listener);
		} catch (Exception e) {
			answer(listener, new Result(DOMAIN, Result.UNKNOWN, "Configuration error: " + e));
		}
	}

	/** Reads the flat tags of the environment resource, picks the channel's calls, and answers once Session is ready. */
	public void initialize(final Activity activity, int environmentResourceId, final InitializeListener listener)
			throws JSONException, XmlPullParserException {
		Map<String, String> environment;
		try {
			// An IOException is rethrown as XmlPullParserException so that it fits the declared
			// exceptions.
			environment = Session.readTags(activity.getResources().getXml(environmentResourceId));
		} catch (java.io.IOException e) {
			throw new XmlPullParserException(e.toString());
		}
		// appContext is stored before Session starts because the ready callback reads preferences
		// through it.
		appContext = activity.getApplicationContext();
		// Without a channel tag, a built-in default channel name is used.
		useChannel(activity, environment.containsKey("channel") ? environment.get("channel") : "netmarbles");
		Session.initialize(activity, new Session.StatusCallback() {
			@Override
			public void onChanged(int status, int type) {
				// Any status type below ready is a failure; a zero status is reported as
				// INVALID_STATE, so 0 is not passed through as the code.
				if (type < Session.STATUS_READY) {
					answer(listener, new Result(DOMAIN, status == 0 ? Result.INVALID_STATE : status, "Session is not ready"));
					return;
				}
				// The stored key, token, pin id and signed channel are loaded only after Session
				// is ready, so isSigned stays false until then.
				restoreState();
				ZalvovanLog.gameStart(appContext, channel);
				NMLog.sendSavedLog(appContext, "netmarbles");
				answer(listener, new Result(DOMAIN, Result.OK, "Success"));
			}
		});
	}

	/** The channel's calls; kakao also needs its SDK set up. */
	private void useChannel(Activity activity, String channelName) {
		channel = channelName;
		api.initialze(channel);
		// The && short-circuits, so the kakao SDK is set up only for the kakao channel; kakaoReady
		// also stays false if that setup returns false.
		kakaoReady = "kakao".equals(channel) && KakaoAdapter.initialize(activity, Session.isLogging());
	}

	private void answer(final InitializeListener listener, final Result result) {
		// Posting keeps the listener on the main thread, whatever thread Session answers on.
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitialized(result);
			}
		});
	}

	/**
	 * Foreground logging needs initialize to have run; the kakao token is refreshed on each resume
	 * once the SDK is ready.
	 */
	public void onResume(Context context) {
		if (appContext != null) {
			ZalvovanLog.foreGround(context);
		}
		if (kakaoReady) {
			KakaoAdapter.refreshToken(context);
		}
	}

	/**
	 * Background logging is skipped before initialize.
	 */
	public void onPause(Context context) {
		if (appContext != null) {
			ZalvovanLog.backGround(context);
		}
	}

	public void onStop(Context context) {
	}

	public void destroy(Context context) {
		CustomerSupport.onDestroy();
	}

	/**
	 * The result goes to at most one channel adapter, chosen by the configured channel, and always
	 * to customer support.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (kakaoReady) {
			KakaoAdapter.onActivityResult(activity, requestCode, resultCode, data);
		} else if ("facebook".equals(channel)) {
			FacebookAdapter.onActivityResult(activity, requestCode, resultCode, data);
		}
		CustomerSupport.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requires appContext, which initialize sets.
	 */
	private SharedPreferences prefs() {
		return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Absent entries stay null, so a fresh install starts signed out.
	 */
	private void restoreState() {
		userKey = prefs().getString("userKey", null);
		userToken = prefs().getString("token", null);
		pinId = prefs().getString("pinId", null);
		signedChannel = prefs().getString("signedChannel", null);
	}

	/**
	 * Saves the account server's answer; missing fields become empty strings. commit writes
	 * synchronously, so the next start can restore the values, and the user key is also handed to
	 * SharedPreferencesStorage.
	 */
	private void signedIn(JSONObject account) {
		userKey = account.optString("userKey");
		userToken = account.optString("token");
		pinId = account.optString("pinId");
		prefs().edit().putString("userKey", userKey).putString("token", userToken).putString("pinId", pinId).commit();
		new SharedPreferencesStorage(appContext, null).setUserKey(userKey);
	}

	/**
	 * Clears memory and the whole preferences file, so the next start is signed out as well.
	 */
	private void signedOut() {
		signedChannel = null;
		userKey = null;
		userToken = null;
		pinId = null;
		channelData = null;
		prefs().edit().clear().commit();
		new SharedPreferencesStorage(appContext, null).setUserKey(null);
	}

	/**
	 * Being signed in here means a token is held; the context is not used.
	 */
	public boolean isSigned(Context context) {
		return userToken != null;
	}

	public String getUserKey() {
		return userKey;
	}

	/**
	 * The token is handed out only when the channel's list includes getUserToken.
	 */
	public String getUserToken() {
		return api.isAvailable("getUserToken") ? userToken : null;
	}

	public String getPinId() {
		return pinId;
	}

	public String getCountryCode() {
		return Session.getCountryCode();
	}

	public JSONObject getChannelData() {
		return channelData;
	}

	/**
	 * Internal callback that pairs a Result with the raw JSON answer.
	 */
	private interface Answer {
		void onAnswer(Result result, JSONObject json);
	}

	/** Whether the configured channel offers the call; if not, the answer is NOT_SUPPORTED and nothing else happens. */
	private boolean refused(String name, Answer answer) {
		if (api.isAvailable(name)) {
			return false;
		}
		// The refusal is posted, so the caller returns true before the listener hears of it.
		deliver(answer, new Result(DOMAIN, Result.NOT_SUPPORTED, name + " is not available for channel " + channel), new JSONObject());
		return true;
	}

	/**
	 * Each answer runs on the main thread through this post.
	 */
	private void deliver(final Answer answer, final Result result, final JSONObject json) {
		main.post(new Runnable() {
			@Override
			public void run() {
				answer.onAnswer(result, json);
			}
		});
	}

	/** A form POST to the account server as this device and signed-in user; the JSON answer's "response" is the result. */
	private void account(String path, Map<String, String> params, final Answer answer) {
		// Without the account_url constant nothing is sent, and the answer is INVALID_STATE with
		// an empty object.
		String url = Session.getConstants(ACCOUNT_URL);
		if (url == null) {
			deliver(answer, new Result(DOMAIN, Result.INVALID_STATE, "No account server"), new JSONObject());
			return;
		}
		// The device, game and channel fields are added to the caller's map in place, overwriting
		// any same-named keys the caller put there.
		params.put("deviceId", NMLog.getTrackingId());
		params.put("gameCode", String.valueOf(Session.getGameCode()));
		params.put("channel", channel);
		// The token is added only while one is held.
		if (userToken != null) {
			params.put("token", userToken);
		}
		new HttpConnector(url + path).execute(appContext, params, new HttpConnector.HttpCallback() {
			@Override
			public void onReceive(int errorCode, String data) {
				JSONObject json;
				Result result;
				try {
					json = new JSONObject(data);
					// Code choice, for example: transport code 0 with a body that lacks response
					// gives UNKNOWN; a nonzero transport code wins even over a parsed body; a body
					// that is not JSON with code 0 gives EXCEPTION_OCCURE and an empty object.
					result = new Result(DOMAIN, errorCode == 0 ? json.optInt("response", Result.UNKNOWN) : errorCode, json.optString("message"));
				} catch (Exception e) {
					json = new JSONObject();
					result = new Result(DOMAIN, errorCode == 0 ? Result.EXCEPTION_OCCURE : errorCode, "Account server error");
				}
				deliver(answer, result, json);
			}
		});
	}

	/**
	 * Pairs the arguments as key then value; an odd last argument is dropped and a repeated key
	 * keeps its last value, so params("a", "1", "b") gives {a=1}.
	 */
	private static Map<String, String> params(String... pairs) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	/**
	 * Signs in the device's account on the server. On success the state is saved before the
	 * listener runs, so getUserKey already returns the new key inside the callback.
	 */
	public void signInExternal(Activity activity, final SignInListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					signedIn(json);
					ZalvovanLog.signIn(appContext, channel);
				}
				listener.onSignIn(result, result.isSuccess() ? userKey : null);
			}
		};
		if (!refused("signIn", answer)) {
			account("/signIn", params(), answer);
		}
	}

	/**
	 * Turns a channel's JSON into a Result; a missing response gives UNKNOWN.
	 */
	private static Result result(JSONObject json) {
		return new Result(DOMAIN, json.optInt("response", Result.UNKNOWN), json.optString("message"));
	}

	/** After the channel's sign-in, the account server signs in the user of that channel id. */
	private ExecuteCallback channelSignIn(final String channelCode, final Answer answer) {
		return new ExecuteCallback() {
			@Override
			public void onCompleted(final JSONObject json) {
				// A channel failure is passed on with the channel's own JSON, and the account
				// server is not called.
				if (json.optInt("response", Result.UNKNOWN) != Result.OK) {
					deliver(answer, result(json), json);
					return;
				}
				// Facebook answers with fields named id and name; other channels use user_id and
				// nickname.
				String id = json.optString("facebook".equals(channelCode) ? "id" : "user_id");
				String name = json.optString("facebook".equals(channelCode) ? "name" : "nickname");
				account("/signIn", params("channelCode", channelCode, "channelUserId", id, "nickname", name), new Answer() {
					@Override
					public void onAnswer(Result result, JSONObject account) {
						// channelData and signedChannel change only after the account server
						// accepts; the outer answer then saves the key and token through signedIn.
						if (result.isSuccess()) {
							channelData = json;
							signedChannel = channelCode;
							prefs().edit().putString("signedChannel", channelCode).commit();
						}
						answer.onAnswer(result, account);
					}
				});
			}
		};
	}

	/** Signs in on the channel, then on the account server with the channel's user id. */
	public void signInExternal(final String channelCode, Activity activity, final SignInListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					signedIn(json);
					ZalvovanLog.signIn(appContext, channelCode);
				}
				listener.onSignIn(result, result.isSuccess() ? userKey : null);
			}
		};
		// signInChannel must be on the configured channel's list, even when the requested code is
		// a different channel.
		if (refused("signInChannel", answer)) {
			return;
		}
		if ("facebook".equals(channelCode)) {
			FacebookAdapter.signIn(activity, channelSignIn(channelCode, answer));
		} else if ("kakao".equals(channelCode) && kakaoReady) {
			KakaoAdapter.signIn(activity, channelSignIn(channelCode, answer));
		} else if (channelCode.equals(channel) && channel.startsWith("netmarble")) {
			// the platform's own channel: the device's account
			account("/signIn", params(), answer);
		} else {
			// Any other code, including kakao without its SDK ready, is answered NOT_SUPPORTED.
			deliver(answer, new Result(DOMAIN, Result.NOT_SUPPORTED, "No sign-in for channel " + channelCode), new JSONObject());
		}
	}

	/** Signs in again with the stored token; with none, the server tells what the device may sign in with. */
	public void persistedSignInExternal(Activity activity, final SignInListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					signedIn(json);
					ZalvovanLog.persistedSignIn(appContext, channel);
				} else if (result.getResponse() == Result.INVALID_TOKEN) {
					signedOut();
				}
				listener.onSignIn(result, result.isSuccess() ? userKey : null);
			}
		};
		if (refused("persistedSignIn", answer)) {
			return;
		}
		// With kakao ready, the kakao SDK's own stored login is used and then matched on the
		// account server, not the stored token.
		if (kakaoReady) {
			KakaoAdapter.persistedSignIn(appContext, channelSignIn("kakao", answer));
		} else {
			account(userToken != null ? "/persistedSignIn" : "/accounts", params(), answer);
		}
	}

	/**
	 * On success the new account is saved exactly as in sign-in before the listener gets the key.
	 */
	public void signUpExternal(Activity activity, final SignUpListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					signedIn(json);
					ZalvovanLog.signUp(appContext);
				}
				listener.onSignUp(result, result.isSuccess() ? userKey : null);
			}
		};
		if (!refused("signUp", answer)) {
			account("/signUp", params(), answer);
		}
	}

	public void signOutExternal(Activity activity, final SignOutListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.signOut(appContext);
					signedOut();
				}
				listener.onSignOut(result);
			}
		};
		if (refused("signOut", answer)) {
			return;
		}
		// Channel sign-out runs alongside and its answer is ignored; only the account server's
		// answer reaches the listener, and local state is cleared only if that answer succeeds.
		ExecuteCallback ignored = new ExecuteCallback() {
			@Override
			public void onCompleted(JSONObject result) {
			}
		};
		// The adapter is chosen by the channel of the current sign-in, not by the configured
		// channel.
		if ("facebook".equals(signedChannel)) {
			FacebookAdapter.signOut(appContext, ignored);
		} else if ("kakao".equals(signedChannel) && kakaoReady) {
			KakaoAdapter.signOut(appContext, ignored);
		}
		account("/signOut", params(), answer);
	}

	/**
	 * Unlinks a channel from the account on the server. When it is the channel of the current
	 * sign-in, the local channel data and the stored signed channel are cleared as well, while the
	 * account itself stays signed in.
	 */
	public void disconnectFromChannelExternal(final String channelCode, final DisconnectFromChannelListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				listener.onDisconnected(result);
			}
		};
		if (refused("disconnectFromChannel", answer)) {
			return;
		}
		account("/disconnect", params("channelCode", channelCode), new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess() && channelCode.equals(signedChannel)) {
					FacebookAdapter.signOut(appContext, new ExecuteCallback() {
						@Override
						public void onCompleted(JSONObject ignored) {
						}
					});
					channelData = null;
					signedChannel = null;
					prefs().edit().remove("signedChannel").commit();
				}
				listener.onDisconnected(result);
			}
		});
	}

	/** Asks the user for the new value, then has the account server change that kind of value. */
	private void modify(Activity activity, String name, String kind, String title, final ModifyIdListener id,
			final ModifyPasswordListener password, final ModifyPhoneNumberListener phoneNumber) {
		// Each non-null listener gets the result; each public caller below passes exactly one.
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (id != null) id.onModified(result);
				if (password != null) password.onModified(result);
				if (phoneNumber != null) phoneNumber.onModified(result);
			}
		};
		if (!refused(name, answer)) {
			// The typed value is sent as the field value beside kind.
			ask(activity, title, "/modify", params("kind", kind), "value", answer);
		}
	}

	/**
	 * The kind sent is id, and the dialog title is Id.
	 */
	public void modifyIdExternal(Activity activity, ModifyIdListener listener) {
		modify(activity, "modifyId", "id", "Id", listener, null, null);
	}

	public void modifyPasswordExternal(Activity activity, ModifyPasswordListener listener) {
		modify(activity, "modifyPassword", "password", "Password", null, listener, null);
	}

	public void modifyPhoneNumberExternal(Activity activity, ModifyPhoneNumberListener listener) {
		modify(activity, "modifyPhoneNumber", "phoneNumber", "Phone number", null, null, listener);
	}

	/** Asks the user for a value in a dialog, then sends it to the account server; Cancel answers USER_CANCELED. */
	private void ask(Activity activity, final String title, final String path, final Map<String, String> params, final String name,
			final Answer answer) {
		// The edit field gets the platform's standard edit id and takes a single line.
		final EditText value = new EditText(activity);
		value.setId(android.R.id.edit);
		value.setSingleLine();
		// The dialog is not cancelable, so the only ways out are the two buttons, and each of them
		// answers.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(value)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The value is trimmed and added to the caller's map before sending; an
						// empty value is still sent.
						params.put(name, value.getText().toString().trim());
						account(path, params, answer);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel answers directly, since dialog clicks already run on the main
						// thread.
						answer.onAnswer(new Result(DOMAIN, Result.USER_CANCELED, title + " not set"), new JSONObject());
					}
				})
				.setCancelable(false)
				.show();
	}

	public void mobileSelfAuthExternal(Activity activity, boolean isPcAccount, final SelfAuthListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				listener.onSelfAuthed(result);
			}
		};
		if (!refused("mobileSelfAuth", answer)) {
			// The flag is sent as the text true or false.
			account("/selfAuth", params("isPcAccount", String.valueOf(isPcAccount)), answer);
		}
	}

	/** Asks the user for the nickname, then sets it on the account server. */
	public void setNicknameExternal(Activity activity, final SetNicknameListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.setNickname(appContext);
				}
				listener.onCreate(result);
			}
		};
		if (!refused("setNickname", answer)) {
			// The typed name is sent as the field nickname.
			ask(activity, "Nickname", "/setNickname", params(), "nickname", answer);
		}
	}

	public void accessExternal(Activity activity, final AccessListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.access(appContext);
				}
				// The nickname is null when the answer lacks it or holds JSON null.
				listener.onAccess(result, json.isNull("nickname") ? null : json.optString("nickname"));
			}
		};
		if (!refused("access", answer)) {
			account("/access", params(), answer);
		}
	}

	public void setUserExternal(Activity activity, final int setUserType, final SetUserListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.setUser(appContext, setUserType);
				}
				listener.onCompleted(result);
			}
		};
		if (!refused("setUser", answer)) {
			// The type is sent as decimal text.
			account("/setUser", params("type", String.valueOf(setUserType)), answer);
		}
	}

	public void getZalvovanUserExternal(Activity activity, final UserListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.getUser(appContext, channel);
				}
				// On success the user comes from the answer's user object; on failure the listener
				// gets null.
				listener.onReceiveUser(result, result.isSuccess() ? new User(json.optJSONObject("user")) : null);
			}
		};
		if (!refused("getUser", answer)) {
			account("/user", params(), answer);
		}
	}

	public void getUserLinkedStateExternal(Activity activity, final UserLinkedStateListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				// The linked state is read from the top level of the answer, not from a nested
				// object.
				UserLinkedState state = result.isSuccess() ? new UserLinkedState(json) : null;
				if (state != null) {
					ZalvovanLog.getUserLinkedState(appContext, state.getBuddyCount(), state.isMobileNumber(), state.isEmailId(), state.isFacebookId());
				}
				listener.onCompleted(result, state);
			}
		};
		if (!refused("getUserLinkedState", answer)) {
			account("/linkedState", params(), answer);
		}
	}

	public void getUserListExternal(final int searchType, List<String> dataList, final UserListListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.getUserList(appContext, searchType);
				}
				listener.onReceiveUserList(result, result.isSuccess() ? new UserList(json.optJSONArray("users")) : null);
			}
		};
		if (!refused("getUserList", answer)) {
			// The search values go as one JSON array string, e.g. ["a","b"].
			account("/userList", params("type", String.valueOf(searchType), "list", new JSONArray(dataList).toString()), answer);
		}
	}

	public void getZalvovanBuddyListExternal(Activity activity, final BuddyListListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				BuddyList buddies = result.isSuccess() ? new BuddyList(json.optJSONArray("buddies")) : null;
				if (buddies != null) {
					// Logged with the buddy count and 0 as the second count.
					ZalvovanLog.getBuddyList(appContext, buddies.getBuddies().size(), 0, channel);
				}
				listener.onReceiveBuddyList(result, buddies);
			}
		};
		if (!refused("getBuddyList", answer)) {
			account("/buddyList", params(), answer);
		}
	}

	public void getInviteListExternal(Activity activity, final UserListListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				UserList users = result.isSuccess() ? new UserList(json.optJSONArray("users")) : null;
				if (users != null) {
					ZalvovanLog.getInviteList(appContext, users.getUsers().size());
				}
				listener.onReceiveUserList(result, users);
			}
		};
		if (!refused("getInviteList", answer)) {
			account("/inviteList", params(), answer);
		}
	}

	/** Sends the phone numbers of the device's contacts; the server adds the users who have them as buddies. */
	public void addBuddyFromContactExternal(Activity activity, final AddBuddyFromContactListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.addBuddy(appContext, json.optInt("added"));
				}
				listener.onReceive(result);
			}
		};
		if (refused("addBuddyFromContact", answer)) {
			return;
		}
		JSONArray numbers = new JSONArray();
		// Reads only the number column of each phone row; the try block closes the cursor.
		try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
			// A null cursor leaves the list empty.
			while (cursor != null && cursor.moveToNext()) {
				numbers.put(cursor.getString(0));
			}
		} catch (RuntimeException e) {
			// no readable contacts: nothing to match
		}
		// Whatever was read before a runtime failure, such as a missing contacts permission, is
		// still sent, so the list may be empty or partial.
		account("/addBuddyFromContact", params("phoneNumbers", numbers.toString()), answer);
	}

	@SuppressWarnings("unchecked")
	public void sendTalkExternal(final String targetUserKey, String message, final SendMessageListener listener, Object extra) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.sendMessage(appContext, targetUserKey, null, channel);
				}
				listener.onSend(result);
			}
		};
		if (refused("sendMessage", answer)) {
			return;
		}
		if (kakaoReady) {
			// With kakao ready, the message goes as a kakao link with extra cast to a map;
			// otherwise it goes through the account server.
			KakaoAdapter.sendLinkMessage(appContext, targetUserKey, message, (Map<String, Object>) extra, answerWith(answer));
		} else {
			account("/sendMessage", params("to", targetUserKey, "message", message), answer);
		}
	}

	/** A channel's JSON answer, handed to the answer on the main thread. */
	private ExecuteCallback answerWith(final Answer answer) {
		// The Result comes from the JSON's response field, and the answer is posted to the main
		// thread whatever thread the adapter answers on.
		return new ExecuteCallback() {
			@Override
			public void onCompleted(JSONObject json) {
				deliver(answer, result(json), json);
			}
		};
	}

	/** The channel calls that have a backend: facebook's request dialog; kakao's user, friends, messages, story and unlink. */
	public void executeExternal(Activity activity, final String functionCode, final Bundle parameters, Object extra, final ExecuteListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					// Logs only on success, per function code; kakao_unregister also clears the
					// local sign-in.
					if (functionCode.equals("send_message")) {
						// The receiver parameter is named to on facebook and receiverId elsewhere.
						ZalvovanLog.sendMessage(appContext, parameters.getString("facebook".equals(channel) ? "to" : "receiverId"), null, channel);
					} else if (functionCode.equals("get_user")) {
						ZalvovanLog.getUser(appContext, channel);
					} else if (functionCode.equals("get_buddy_list")) {
						JSONArray friends = json.optJSONArray("friends_info");
						ZalvovanLog.getBuddyList(appContext, friends == null ? 0 : friends.length(), 0, channel);
					} else if (functionCode.equals("share_sns")) {
						ZalvovanLog.postStory(appContext, channel);
					} else if (functionCode.equals("kakao_unregister")) {
						ZalvovanLog.unregister(appContext);
						signedOut();
					}
				}
				// A JSON that already has response is passed through as is; otherwise, e.g. after
				// a refusal with an empty object, one is built from the Result's code and message.
				listener.onCompleted(json.has("response") ? json : jsonResponse(result.getResponse(), result.getMessage()));
			}
		};
		if (refused("execute", answer)) {
			return;
		}
		// Facebook offers only send_message; every other branch needs the kakao SDK to be ready.
		if ("facebook".equals(channel) && functionCode.equals("send_message")) {
			FacebookAdapter.sendRequest(activity, parameters, answerWith(answer));
		} else if (kakaoReady && functionCode.equals("get_user")) {
			KakaoAdapter.getUser(activity, answerWith(answer));
		} else if (kakaoReady && functionCode.equals("get_buddy_list")) {
			KakaoAdapter.getBuddyList(activity, answerWith(answer));
		} else if (kakaoReady && functionCode.equals("send_message")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> meta = (Map<String, Object>) extra;
			KakaoAdapter.sendLinkMessage(activity, parameters.getString("receiverId"), parameters.getString("templateId"), meta, answerWith(answer));
		} else if (kakaoReady && functionCode.equals("share_sns") && !refused("postStory", answer)) {
			KakaoAdapter.shareSns(activity, (Bitmap) parameters.getParcelable("image"), parameters.getString("executeUrl"),
					parameters.getString("message"), answerWith(answer));
		} else if (kakaoReady && functionCode.equals("kakao_unregister") && !refused("unregister", answer)) {
			KakaoAdapter.unregister(activity, answerWith(answer));
		} else if (kakaoReady && functionCode.equals("kakao_get_execute_uri")) {
			KakaoAdapter.getExecuteUri(answerWith(answer));
		} else if (!functionCode.equals("share_sns") && !functionCode.equals("kakao_unregister")) {
			deliver(answer, new Result(DOMAIN, Result.NOT_SUPPORTED, functionCode + " is not available for channel " + channel), new JSONObject());
		}
	}

	/**
	 * Builds the {response, message} object handed to ExecuteListener.
	 */
	private static JSONObject jsonResponse(int response, String message) {
		try {
			return new JSONObject().put("response", response).put("message", message);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Wraps a name as the nickname field so Profile reads it; the phone number and image link then
	 * default to empty strings.
	 */
	private static JSONObject nickname(String name) {
		try {
			return new JSONObject().put("nickname", name);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/** Facebook: the model, with the account server's user key; kakao: the SDK's JSON. */
	public void getChannelUserExternal(Activity activity, final ChannelUserListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.getUser(appContext, channel);
				}
				if ("facebook".equals(channel)) {
					// Facebook's id and name fill the model, and the user key is that of the
					// account already signed in.
					listener.onReceiveChannelUser(result, result.isSuccess() ? new ChannelUser(userKey, json.optString("id"), nickname(json.optString("name"))) : null);
				} else {
					listener.onReceiveChannelUser(result, json);
				}
			}
		};
		if (refused("getChannelUser", answer)) {
			return;
		}
		// Kakao when its SDK is ready, otherwise facebook, whatever the configured channel is.
		if (kakaoReady) {
			KakaoAdapter.getUser(activity, answerWith(answer));
		} else {
			FacebookAdapter.getUser(activity, answerWith(answer));
		}
	}

	/** The channel friends with the account server's user keys: played (a key) and unplayed (none). */
	public void getChannelBuddyListExternal(Activity activity, final ChannelBuddyListListener listener) {
		final Answer kakaoAnswer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					// Logged with the number of entries in friends_info.
					ZalvovanLog.getBuddyList(appContext, json.optJSONArray("friends_info").length(), 0, channel);
				}
				listener.onReceiveChannelBuddyList(result, json);
			}
		};
		if (refused("getChannelBuddyList", kakaoAnswer)) {
			return;
		}
		if (kakaoReady) {
			KakaoAdapter.getBuddyList(activity, answerWith(kakaoAnswer));
			return;
		}
		FacebookAdapter.getBuddyList(activity, answerWith(new Answer() {
			@Override
			public void onAnswer(Result result, final JSONObject friends) {
				if (!result.isSuccess()) {
					// The cast picks the model overload; a bare null would match both overloads.
					listener.onReceiveChannelBuddyList(result, (ChannelBuddyList) null);
					return;
				}
				// The friends' ids go to the account server to learn which of them have accounts.
				channelUsers(friends.optJSONArray("data"), new Answer() {
					@Override
					public void onAnswer(Result result, JSONObject keys) {
						List<ChannelBuddy> played = new ArrayList<ChannelBuddy>();
						List<ChannelBuddy> unplayed = new ArrayList<ChannelBuddy>();
						JSONArray data = friends.optJSONArray("data");
						// Example: friends 11 and 22 with users {"11":"k1"} give played [11 with
						// key k1] and unplayed [22]. The success check in the loop condition skips
						// the walk when the answer has no users object.
						for (int i = 0; result.isSuccess() && i < data.length(); i++) {
							JSONObject friend = data.optJSONObject(i);
							String key = keys.optJSONObject("users").optString(friend.optString("id"), null);
							(key == null ? unplayed : played).add(new ChannelBuddy(key, friend.optString("id"), nickname(friend.optString("name"))));
						}
						if (result.isSuccess()) {
							ZalvovanLog.getBuddyList(appContext, played.size(), unplayed.size(), channel);
						}
						listener.onReceiveChannelBuddyList(result, result.isSuccess() ? new ChannelBuddyList(played, unplayed) : null);
					}
				});
			}
		}));
	}

	/** Asks the account server for the user keys of channel ids: {"users": {id: userKey}}. */
	private void channelUsers(JSONArray channelIds, Answer answer) {
		JSONArray ids = new JSONArray();
		for (int i = 0; channelIds != null && i < channelIds.length(); i++) {
			// Each element may be an object, whose id is taken, or a plain id string.
			ids.put(channelIds.optJSONObject(i) != null ? channelIds.optJSONObject(i).optString("id") : channelIds.optString(i));
		}
		account("/channelUsers", params("channelCode", channel, "ids", ids.toString()), answer);
	}

	/**
	 * Keeps the caller's id order; an id without a key gets a null user key and an empty profile.
	 */
	public void getChannelUserListExternal(final List<String> channelUserIdList, final ChannelUserListListener listener) {
		Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject keys) {
				List<ChannelUser> users = new ArrayList<ChannelUser>();
				for (int i = 0; result.isSuccess() && i < channelUserIdList.size(); i++) {
					String id = channelUserIdList.get(i);
					users.add(new ChannelUser(keys.optJSONObject("users").optString(id, null), id, new JSONObject()));
				}
				listener.onReceiveChannelUserList(result, result.isSuccess() ? new ChannelUserList(users) : null);
			}
		};
		if (!refused("getChannelUserList", answer)) {
			channelUsers(new JSONArray(channelUserIdList), answer);
		}
	}

	/** Adds the channel friends who have an account as buddies. */
	public void addBuddyFromChannelExternal(Activity activity, final AddBuddyFromChannelListener listener) {
		final Answer answer = new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (result.isSuccess()) {
					ZalvovanLog.addBuddy(appContext, json.optInt("added"));
				}
				listener.onReceive(result);
			}
		};
		if (refused("addBuddyFromChannel", answer)) {
			return;
		}
		// Friends are fetched from the facebook adapter here, whatever the configured channel.
		FacebookAdapter.getBuddyList(activity, answerWith(new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject friends) {
				if (!result.isSuccess()) {
					// A failure to get friends answers with facebook's result, and the account
					// server is not called.
					answer.onAnswer(result, friends);
					return;
				}
				JSONArray ids = new JSONArray();
				JSONArray data = friends.optJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					ids.put(data.optJSONObject(i).optString("id"));
				}
				account("/addBuddyFromChannel", params("channelCode", channel, "ids", ids.toString()), answer);
			}
		}));
	}

	/**
	 * Routes a refusal to the listener type it matches. Coupon and achievement listeners get only
	 * onFailed, without the result, and a listener of no listed type hears nothing.
	 */
	private Answer notSupported(final Object listener) {
		return new Answer() {
			@Override
			public void onAnswer(Result result, JSONObject json) {
				if (listener instanceof CustomerSupportListener) {
					((CustomerSupportListener) listener).onCompleted(result);
				} else if (listener instanceof DetectHackToolListener) {
					((DetectHackToolListener) listener).onDetected(result, null);
				} else if (listener instanceof GetPushNotificationListener) {
					((GetPushNotificationListener) listener).onGetPushNotification(result, false);
				} else if (listener instanceof EnablePushNotificationListener) {
					((EnablePushNotificationListener) listener).onEnablePushNotification(result);
				} else if (listener instanceof SendPushListener) {
					((SendPushListener) listener).onSend(result);
				} else if (listener instanceof CreatePopupListener) {
					((CreatePopupListener) listener).onCreate(result);
				} else if (listener instanceof ShowCouponListener) {
					((ShowCouponListener) listener).onFailed();
				} else if (listener instanceof ShowAchievementListener) {
					((ShowAchievementListener) listener).onFailed();
				}
			}
		};
	}

	private void unsupported(String name, Object listener) {
		deliver(notSupported(listener), new Result(DOMAIN, Result.NOT_SUPPORTED, name + " is not available for channel " + channel),
				new JSONObject());
	}

	/** The popup service (MarblePop) for the signed-in user. */
	public Popup createPopupExternal(Activity activity, boolean isFullScreen, CreatePopupListener listener) {
		// When refused, the caller gets null now and the listener gets the refusal later, on the
		// main thread.
		if (!api.isAvailable("createPopup")) {
			unsupported("createPopup", listener);
			return null;
		}
		// A missing key or token is sent as an empty string; the popup type and SDK version fields
		// are fixed values.
		Map<String, String> user = params("userKey", userKey == null ? "" : userKey, "marblePopType", "0",
				"appId", String.valueOf(Session.getGameCode()), "sdkVersion", "v1.2", "accessToken", userToken == null ? "" : userToken);
		return new PopupImpl(activity, user, listener);
	}

	/** A page of the platform in a full-screen web view; a "receiveRewardOk" link is a reward, closing it ends the page. */
	private boolean showPage(Activity activity, String constant, Map<String, String> query, final ShowCouponListener coupon,
			final ShowAchievementListener achievement) {
		// Returns false and shows nothing when the page's constant is missing; the coupon and
		// achievement callers turn that into a refusal.
		String url = Session.getConstants(constant);
		if (url == null) {
			return false;
		}
		Uri.Builder page = Uri.parse(url).buildUpon();
		for (Map.Entry<String, String> entry : query.entrySet()) {
			page.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				if (!link.toLowerCase(Locale.US).startsWith("http://receiverewardok")) {
					return false;
				}
				if (coupon != null) coupon.onReward();
				if (achievement != null) achievement.onReward();
				return true;
			}
		});
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(webView);
		// Closing the dialog in any way reports onClosed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (coupon != null) coupon.onClosed();
				if (achievement != null) achievement.onClosed();
			}
		});
		dialog.show();
		webView.loadUrl(page.build().toString());
		return true;
	}

	private Map<String, String> userQuery(Map<String, String> params) {
		// The caller's map is copied, so it is not changed; gameCode and userKey then override any
		// same-named entries.
		Map<String, String> query = new HashMap<String, String>(params == null ? new HashMap<String, String>() : params);
		query.put("gameCode", String.valueOf(Session.getGameCode()));
		query.put("userKey", userKey == null ? "" : userKey);
		return query;
	}

	public void showPolicyExternal(Activity activity) {
		if (api.isAvailable("showPolicy")) {
			// The policy and stipulation pages answer nothing when the call is refused or the
			// constant is missing.
			showPage(activity, "policy_url", userQuery(null), null, null);
		}
	}

	public void showStipulationExternal(Activity activity) {
		if (api.isAvailable("showStipulation")) {
			showPage(activity, "stipulation_url", userQuery(null), null, null);
		}
	}

	public void showCouponExternal(Activity activity, Map<String, String> params, ShowCouponListener listener) {
		if (!api.isAvailable("showCoupon") || !showPage(activity, "coupon_url", userQuery(params), listener, null)) {
			unsupported("showCoupon", listener);
		}
	}

	public void showAchievementExternal(Activity activity, Map<String, String> params, ShowAchievementListener listener) {
		if (!api.isAvailable("showAchievement") || !showPage(activity, "achievement_url", userQuery(params), null, listener)) {
			unsupported("showAchievement", listener);
		}
	}

	/** Customer support for the signed-in user, who is known to its server by the account token cookie. */
	private Map<String, Object> customerSupport(String page) {
		String server = Session.getConstants("customer_support_url");
		Map<String, Object> params = new HashMap<String, Object>();
		if (server != null) {
			params.put("sdkServer", server);
			// The token cookie is set only when a server constant exists.
			CookieManager.getInstance().setCookie(server, "PublicToken=" + userToken);
		}
		params.put("userKey", userKey == null ? "" : userKey);
		params.put("gameCode", String.valueOf(Session.getGameCode()));
		params.put("channel", CustomerSupport.Channel.ZalvovanS);
		params.put("page", page);
		return params;
	}

	/**
	 * A refusal reaches the listener as onCompleted with NOT_SUPPORTED.
	 */
	public void showConsultExternal(Activity activity, CustomerSupportListener listener) {
		if (api.isAvailable("showConsult")) {
			CustomerSupport.showConsult(activity, customerSupport("consult"), listener);
		} else {
			unsupported("showConsult", listener);
		}
	}

	public void showReviewExternal(Activity activity, CustomerSupportListener listener) {
		if (api.isAvailable("showReview")) {
			CustomerSupport.showReview(activity, customerSupport("review"), listener);
		} else {
			unsupported("showReview", listener);
		}
	}

	public void showCustomerSupportExternal(Activity activity, String page, CustomerSupportListener listener) {
		// Opens the consult screen with the given page and does not check the channel's list.
		CustomerSupport.showConsult(activity, customerSupport(page), listener);
	}

	/** Known hack tools, matched as parts of a process or package name. */
	private static final String[] HACK_TOOLS = {"game_cih", "gamecih", "gamekiller", "game_killer", "Game Guardian", "GameGuardian",
			"Game_Guardian", "cn.maocai.gameki11er", "cn.mc.sq", "eun.jung.jjang", "com.aqua.gg", "wo1al3djqt5ek7.ekdjqt.alwo",
			"com.saitesoft.gamecheater"};

	/**
	 * A case-insensitive part match: a name containing any table entry, in any letter case, is a
	 * hit; a null name never matches.
	 */
	private static boolean isHackTool(String name) {
		for (String tool : HACK_TOOLS) {
			if (name != null && name.toUpperCase(Locale.US).contains(tool.toUpperCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/** Looks at the running processes and/or the installed apps; answers the first hack tool's process name or path. */
	public void detectHackToolExternal(Activity activity, int monitorType, final DetectHackToolListener listener) {
		if (!api.isAvailable("detectHackTool")) {
			unsupported("detectHackTool", listener);
			return;
		}
		String found = null;
		// monitorType is a bit mask; running processes are checked first, and installed apps only
		// when no process matched.
		if ((monitorType & MobilePlatform.HTM_RUNNING_APPS) != 0) {
			ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			// The loop stops at the first match; until then, found is reset to null for each
			// process that does not match.
			for (int i = 0; processes != null && found == null && i < processes.size(); i++) {
				found = isHackTool(processes.get(i).processName) ? processes.get(i).processName : null;
			}
		}
		if (found == null && (monitorType & MobilePlatform.HTM_INSTALLED_APPS) != 0) {
			for (ApplicationInfo app : activity.getPackageManager().getInstalledApplications(0)) {
				if (isHackTool(app.packageName) || isHackTool(app.processName)) {
					// The APK path when it is known, else the package name.
					found = app.sourceDir != null ? app.sourceDir : app.packageName;
					break;
				}
			}
		}
		// The scan runs on the caller's thread and only the answer is posted. The result is OK
		// either way, and path tells whether anything was found.
		final String path = found;
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onDetected(new Result(DOMAIN, Result.OK, path == null ? "No hack tool" : "Hack tool found"), path);
			}
		});
	}

	public void getPushNotificationExternal(Context context, final GetPushNotificationListener listener) {
		if (!api.isAvailable("getPushNotification")) {
			unsupported("getPushNotification", listener);
			return;
		}
		Push.getRegistedData(context, new GetRegistedDataListener() {
			@Override
			public void onGetRegistedData(Result result, String registrationId, String key, boolean isPushAllow) {
				// The push module's answer is passed through directly, without being posted to the
				// main thread here.
				listener.onGetPushNotification(result, isPushAllow);
			}
		});
	}

	public void enablePushNotificationExternal(Context context, boolean enable, final EnablePushNotificationListener listener) {
		if (!api.isAvailable("enablePushNotification")) {
			unsupported("enablePushNotification", listener);
			return;
		}
		// Updates the device's push setting together with the current user key, which is null when
		// signed out.
		Push.update(context, null, userKey, Boolean.valueOf(enable), new UpdatePushListener() {
			@Override
			public void onUpdate(Result result) {
				listener.onEnablePushNotification(result);
			}
		});
	}

	public void sendPushExternal(Context context, Map<String, Object> params, final SendPushListener listener) {
		if (!api.isAvailable("sendPush")) {
			unsupported("sendPush", listener);
			return;
		}
		// The push module's answer is forwarded to the platform listener type of the same name.
		Push.sendPush(context, null, params, new net.zalvovan.m.push.listener.SendPushListener() {
			@Override
			public void onSend(Result result) {
				listener.onSend(result);
			}
		});
	}

	public void sendGameLogExternal(Context context, Map<String, Object> params) {
		if (api.isAvailable("sendGameLog")) {
			// Sent only when the channel allows sendGameLog; otherwise the log is dropped without
			// an answer.
			NMLog.sendGameLog(context, params);
		}
	}
}
