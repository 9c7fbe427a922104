/*
 * Manages this device's push registration through one shared instance. initialize asks GCM to
 * register when no id is stored; the id later arrives through onRegistered, which stores it and
 * reports it, with the user key and allow flag, to the push server. The listener given to
 * initialize is answered only after that server call. updatePushInfo, deletePushInfo and sendPush
 * form-POST to paths under the configured push URL, getPushInfo reads stored values synchronously,
 * and every answer passes through answer, which ignores a null listener.
 */
package net.zalvovan.m.push.gcm.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.push.listener.GetRegistedDataListener;
import net.zalvovan.m.push.listener.InitializeListener;
import net.zalvovan.m.push.listener.SendPushListener;
import net.zalvovan.m.push.listener.UpdatePushListener;

import org.json.JSONObject;

/**
 * Push registration: registers the device with GCM, keeps the registration, the user key and the allow flag
 * on the device and on the game's push server (the "push_url" constant), and asks the server to send pushes.
 * The GCM sender id is configuration.xml's "gcmSenderId".
 */
public class PushImpl {
	private static final String TAG = "ZalvovanS.Push";
	private static final String DOMAIN = "NETMARBLES_SDK";
	private static final String PUSH_URL = "push_url";
	private static final String SENDER_ID = "gcmSenderId";
	private static final PushImpl instance = new PushImpl();

	/**
	 * Set only while a GCM registration is pending and shared through the singleton; a second
	 * initialize before the id arrives replaces the earlier listener, which then never hears back.
	 */
	private InitializeListener initializeListener;

	public static PushImpl getInstance() {
		return instance;
	}

	/** Answers once the device is registered: at once when it already is, else when GCM's registration arrives. */
	public void initialize(final Context context, final InitializeListener listener) {
		Session.initialize(context, new Session.StatusCallback() {
			@Override
			public void onChanged(int status, int type) {
				String senderId = Session.getConfiguration(SENDER_ID);
				// The session must reach at least STATUS_READY and name a sender id; otherwise the
				// answer is INVALID_STATE and GCM is not contacted.
				if (type < Session.STATUS_READY || senderId == null) {
					answer(listener, new Result(DOMAIN, Result.INVALID_STATE, "Push is not configured"));
				} else if (new SharedPreferencesStorage(context).loadRegistrationId() != null) {
					answer(listener, new Result(DOMAIN, Result.OK, "Success"));
				} else {
					// Kept before register is called so that onRegistered, reached through
					// GCMIntentService, can find it.
					initializeListener = listener;
					GCMRegistrar.register(context, senderId);
				}
			}
		});
	}

	public void destroy(Context context) {
		initializeListener = null;
	}

	/** GCM registered the device: keep the id and send the registration to the push server. */
	public void onRegistered(Context context, String registrationId) {
		SharedPreferencesStorage storage = new SharedPreferencesStorage(context);
		storage.saveRegistrationId(registrationId);
		// Taken and cleared before the server call, so a repeated registration intent can't answer
		// the same listener twice.
		final InitializeListener listener = initializeListener;
		initializeListener = null;
		// The stored flag is sent back unchanged (a stored 1 means disallowed, any other value
		// allowed); a null user key keeps the stored one.
		updatePushInfo(context, null, null, storage.loadPushAllowFlag() != 1, new UpdatePushListener() {
			@Override
			public void onUpdate(Result result) {
				answer(listener, result);
			}
		});
	}

	/** Keeps the user key (when given) and the allow flag, and sends them with the registration to the push server. */
	public void updatePushInfo(Context context, List<String> retryList, String userKey, boolean isPushAllow, final UpdatePushListener listener) {
		SharedPreferencesStorage storage = new SharedPreferencesStorage(context);
		if (userKey != null) {
			storage.saveUserKey(userKey);
		}
		// Stored inverted, 0 for allowed and 1 for disallowed, and saved even when the device has
		// no registration and the call fails below.
		storage.savePushAllowFlag(isPushAllow ? 0 : 1);
		String registrationId = storage.loadRegistrationId();
		if (registrationId == null) {
			answer(listener, new Result(DOMAIN, Result.INVALID_STATE, "The device is not registered"));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("registrationId", registrationId);
		// A missing user key is sent as an empty string; a retry list goes as one comma-joined
		// field, e.g. [a, b] becomes "a,b".
		params.put("userKey", storage.loadUserKey() == null ? "" : storage.loadUserKey());
		params.put("pushAllow", String.valueOf(isPushAllow));
		if (retryList != null) {
			params.put("retryList", String.join(",", retryList));
		}
		post(context, "/register", params, listener == null ? null : new SendPushListener() {
			@Override
			public void onSend(Result result) {
				listener.onUpdate(result);
			}
		});
	}

	/** Removes the registration from the push server, the device and GCM. */
	public void deletePushInfo(Context context, final UpdatePushListener listener) {
		SharedPreferencesStorage storage = new SharedPreferencesStorage(context);
		String registrationId = storage.loadRegistrationId();
		if (registrationId == null) {
			answer(listener, new Result(DOMAIN, Result.INVALID_STATE, "The device is not registered"));
			return;
		}
		// The local id is cleared and GCM unregistered before the server call, so the device
		// counts as unregistered even if that POST fails.
		storage.saveRegistrationId(null);
		GCMRegistrar.unregister(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("registrationId", registrationId);
		post(context, "/unregister", params, listener == null ? null : new SendPushListener() {
			@Override
			public void onSend(Result result) {
				listener.onUpdate(result);
			}
		});
	}

	public void getPushInfo(Context context, GetRegistedDataListener listener) {
		SharedPreferencesStorage storage = new SharedPreferencesStorage(context);
		String registrationId = storage.loadRegistrationId();
		Result result = registrationId == null ? new Result(DOMAIN, Result.INVALID_STATE, "The device is not registered")
				: new Result(DOMAIN, Result.OK, "Success");
		// Answers at once on the calling thread; when unregistered the id is null and the result
		// INVALID_STATE, while the user key and flag are still read.
		listener.onGetRegistedData(result, registrationId, storage.loadUserKey(), storage.loadPushAllowFlag() != 1);
	}

	/** Asks the push server to send a push with the given parameters. */
	public void sendPush(Context context, List<String> retryList, Map<String, Object> params, SendPushListener listener) {
		Map<String, String> form = new HashMap<String, String>();
		// Copies into a new map, so post's added gameCode doesn't touch the caller's map; values
		// go through String.valueOf, so null becomes "null".
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			form.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		if (retryList != null) {
			form.put("retryList", String.join(",", retryList));
		}
		post(context, "/send", form, listener);
	}

	public void checkSenderId(Context context) {
		Session.initialize(context, null);
		if (Session.getConfiguration(SENDER_ID) == null) {
			Log.e(TAG, "No GCM sender id: set <" + SENDER_ID + "> in res/xml/configuration.xml.");
		}
	}

	public void checkPushConfiguration(Context context) {
		for (String service : new String[] {"net.zalvovan.m.push.gcm.GCMIntentService", "net.zalvovan.m.push.gcm.GCMPopupService"}) {
			try {
				context.getPackageManager().getServiceInfo(new ComponentName(context, service), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "The manifest does not declare the service " + service);
			}
		}
	}

	/** A form POST to the push server; its JSON answer {"response","message"} becomes the result. */
	private void post(Context context, String path, final Map<String, String> params, final SendPushListener listener) {
		// Added to the map passed in; with no push_url constant the listener gets INVALID_STATE
		// and nothing is sent.
		params.put("gameCode", String.valueOf(Session.getGameCode()));
		String url = Session.getConstants(PUSH_URL);
		if (url == null) {
			answer(listener, new Result(DOMAIN, Result.INVALID_STATE, "No push server"));
			return;
		}
		new HttpConnector(url + path).execute(context, params, new HttpConnector.HttpCallback() {
			@Override
			public void onReceive(int errorCode, String data) {
				Result result;
				try {
					JSONObject json = new JSONObject(data);
					// With transport code 0 the JSON's response field becomes the result code, or
					// UNKNOWN when absent; a nonzero transport code is kept instead, still with
					// the JSON message.
					result = new Result(DOMAIN, errorCode == 0 ? json.optInt("response", Result.UNKNOWN) : errorCode, json.optString("message"));
				} catch (Exception e) {
					// A body that isn't JSON, or is null, gives EXCEPTION_OCCURE when the
					// transport reported no error, with the raw body as message.
					result = new Result(DOMAIN, errorCode == 0 ? Result.EXCEPTION_OCCURE : errorCode, String.valueOf(data));
				}
				answer(listener, result);
			}
		});
	}

	/**
	 * Dispatches by the listener's type in this order; null or any other type is ignored.
	 */
	private static void answer(Object listener, Result result) {
		if (listener instanceof InitializeListener) {
			((InitializeListener) listener).onInitialize(result);
		} else if (listener instanceof UpdatePushListener) {
			((UpdatePushListener) listener).onUpdate(result);
		} else if (listener instanceof SendPushListener) {
			((SendPushListener) listener).onSend(result);
		}
	}
}
