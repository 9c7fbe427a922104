/*
 * Stand-in for the Facebook channel (a sign-in service, not rebuilt). It answers from the accounts and friendships
 * it holds, which a test or the host driver puts in (putUser, putFriend, and signInApp for the account signed in
 * to the Facebook app on this device), and from each call's own arguments: the request dialog returns the "to"
 * recipients it was given. Answers are JSON with "response" (0 = success) and "message".
 */
package net.zalvovan.m.channel.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.channel.callback.ExecuteCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAdapter {
	private static final int NOT_SIGNED_IN = 0x00013001;
	private static final int USER_CANCELED = 0x00011003;

	private static final Map<String, String> names = new HashMap<String, String>();
	private static final Map<String, List<String>> friendships = new HashMap<String, List<String>>();
	private static String appUser;
	private static String signedIn;
	private static int requests = 0;

	public static synchronized void putUser(String id, String name) {
		names.put(id, name);
		friendships.put(id, new ArrayList<String>());
	}

	public static synchronized void putFriend(String id, String friendId) {
		friendships.get(id).add(friendId);
		friendships.get(friendId).add(id);
	}

	/** The account signed in to the Facebook app on this device; null when none is. */
	public static synchronized void signInApp(String id) {
		appUser = id;
	}

	private static JSONObject answer(int response, String message) {
		try {
			return new JSONObject().put("response", response).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject user(String id) throws JSONException {
		return new JSONObject().put("id", id).put("name", names.get(id));
	}

	public static synchronized void signIn(Activity activity, ExecuteCallback callback) {
		signedIn = appUser;
		try {
			callback.onCompleted(appUser == null ? answer(USER_CANCELED, "no account is signed in to the Facebook app")
					: answer(0, "Success").put("id", appUser).put("name", names.get(appUser)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void signOut(Context context, ExecuteCallback callback) {
		signedIn = null;
		callback.onCompleted(answer(0, "Success"));
	}

	public static synchronized void getUser(Context context, ExecuteCallback callback) {
		try {
			callback.onCompleted(signedIn == null ? answer(NOT_SIGNED_IN, "not signed in") : answer(0, "Success").put("id", signedIn)
					.put("name", names.get(signedIn)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void getBuddyList(Context context, ExecuteCallback callback) {
		if (signedIn == null) {
			callback.onCompleted(answer(NOT_SIGNED_IN, "not signed in"));
			return;
		}
		try {
			JSONArray data = new JSONArray();
			for (String friend : friendships.get(signedIn)) {
				data.put(user(friend));
			}
			callback.onCompleted(answer(0, "Success").put("data", data));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request dialog: sends the message to the "to" ids (comma-separated) and answers them as to[0], to[1], … */
	public static synchronized void sendRequest(Activity activity, Bundle parameters, ExecuteCallback callback) {
		String to = parameters == null ? null : parameters.getString("to");
		if (signedIn == null || to == null || to.isEmpty()) {
			callback.onCompleted(answer(USER_CANCELED, "request canceled"));
			return;
		}
		try {
			requests++;
			JSONObject result = answer(0, "Success").put("request", "req-" + requests);
			String[] ids = to.split(",");
			for (int i = 0; i < ids.length; i++) {
				result.put("to[" + i + "]", ids[i].trim());
			}
			callback.onCompleted(result);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
