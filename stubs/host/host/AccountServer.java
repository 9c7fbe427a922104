/*
 * Stand-in for the platform's account server (test scope): the users it holds (keyed by device, by channel user
 * id and by token), their nicknames, ids, passwords, phone numbers, links, buddies and the messages sent between
 * them. Every answer is {"response": code, "message": text, ...} computed from the request and this state.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {
	static final int OK = 0;
	static final int INVALID_TOKEN = 0x00013001;
	static final int INVALID_PARAM = 0x00015001;
	static final int INVALID_STATE = 0x00010003;
	static final int ACCOUNT_SIGNIN = 0x00018001;
	static final int NO_ACCOUNTS = 0x00018002;
	static final int DEVICE_SIGNIN = 0x00018003;

	/** userKey to user: userKey, pinId, nickname, phoneNumber, links (setUser types), buddies, channelIds, id, password. */
	public final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	/** deviceId to the device's own (guest) user, and to the user last signed in there with a channel */
	public final Map<String, String> devices = new HashMap<String, String>();
	public final Map<String, String> deviceAccounts = new HashMap<String, String>();
	public final Map<String, String> tokens = new HashMap<String, String>();
	public final List<JSONObject> messages = new ArrayList<JSONObject>();
	private int serial = 0;

	AccountServer(StandInServer server) {
		server.handle("/account/", this::account);
	}

	/** A user the server knows already (test data): its user key. */
	public synchronized String addUser(String nickname, String phoneNumber) throws JSONException {
		JSONObject user = newUser();
		user.put("nickname", nickname);
		user.put("phoneNumber", phoneNumber);
		return user.getString("userKey");
	}

	private JSONObject newUser() throws JSONException {
		serial++;
		JSONObject user = new JSONObject().put("userKey", "U" + (1000 + serial)).put("pinId", "PIN" + (5000 + serial))
				.put("nickname", JSONObject.NULL).put("phoneNumber", "").put("links", new JSONArray())
				.put("buddies", new JSONArray()).put("channelIds", new JSONObject());
		users.put(user.getString("userKey"), user);
		return user;
	}

	private JSONObject byChannel(String channelCode, String channelUserId) {
		for (JSONObject user : users.values()) {
			if (channelUserId.equals(user.optJSONObject("channelIds").optString(channelCode, null))) {
				return user;
			}
		}
		return null;
	}

	/** A user the server knows by a channel's user id (test data): its user key. */
	public synchronized String addChannelUser(String channelCode, String channelUserId, String nickname) throws JSONException {
		JSONObject user = newUser();
		user.put("nickname", nickname);
		user.getJSONObject("channelIds").put(channelCode, channelUserId);
		return user.getString("userKey");
	}

	private JSONObject signIn(JSONObject user) throws JSONException {
		String token = "T" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		tokens.put(token, user.getString("userKey"));
		return answer(OK, "signed in").put("userKey", user.getString("userKey")).put("token", token).put("pinId", user.getString("pinId"));
	}

	private static JSONObject answer(int response, String message) throws JSONException {
		return new JSONObject().put("response", response).put("message", message);
	}

	private static JSONObject profile(JSONObject user) throws JSONException {
		return new JSONObject().put("userKey", user.get("userKey")).put("nickname", user.get("nickname")).put("phoneNumber", user.get("phoneNumber"));
	}

	private JSONArray profiles(List<JSONObject> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject user : list) {
			array.put(profile(user));
		}
		return array;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.opt(i))) {
				return true;
			}
		}
		return false;
	}

	private synchronized void account(HttpExchange ex) throws Exception {
		Map<String, String> form = StandInServer.form(new String(StandInServer.read(ex.getRequestBody()), StandardCharsets.UTF_8));
		String action = ex.getRequestURI().getPath().substring("/account/".length());
		String deviceId = form.get("deviceId");
		JSONObject me = users.get(tokens.get(form.get("token")));
		JSONObject answer;
		if (action.equals("signIn") && form.containsKey("channelUserId")) {
			JSONObject user = byChannel(form.get("channelCode"), form.get("channelUserId"));
			if (user == null) {
				user = newUser();
				user.getJSONObject("channelIds").put(form.get("channelCode"), form.get("channelUserId"));
				user.put("nickname", form.getOrDefault("nickname", ""));
			}
			deviceAccounts.put(deviceId, user.getString("userKey"));
			answer = signIn(user);
		} else if (action.equals("signIn")) {
			JSONObject user = users.get(devices.get(deviceId));
			if (user == null) {
				user = newUser();
				devices.put(deviceId, user.getString("userKey"));
			}
			answer = signIn(user);
		} else if (action.equals("signUp")) {
			JSONObject user = newUser();
			devices.put(deviceId, user.getString("userKey"));
			answer = signIn(user);
		} else if (action.equals("accounts")) {
			JSONObject user = users.get(devices.get(deviceId));
			answer = deviceAccounts.containsKey(deviceId) || user != null && user.getJSONArray("links").length() > 0
					? answer(ACCOUNT_SIGNIN, "sign in with your account")
					: user == null ? answer(NO_ACCOUNTS, "no account on this device") : answer(DEVICE_SIGNIN, "sign in with this device");
		} else if (me == null) {
			answer = answer(INVALID_TOKEN, "invalid token");
		} else if (action.equals("persistedSignIn")) {
			answer = answer(OK, "signed in").put("userKey", me.get("userKey")).put("token", form.get("token")).put("pinId", me.get("pinId"));
		} else if (action.equals("signOut")) {
			tokens.remove(form.get("token"));
			answer = answer(OK, "signed out");
		} else if (action.equals("modify")) {
			String kind = form.get("kind");
			String value = form.getOrDefault("value", "");
			answer = !java.util.Arrays.asList("id", "password", "phoneNumber").contains(kind) ? answer(INVALID_PARAM, "unknown kind " + kind)
					: value.isEmpty() ? answer(INVALID_PARAM, "empty " + kind) : answer(OK, kind + " changed");
			if (answer.getInt("response") == OK) {
				me.put(kind, value);
			}
		} else if (action.equals("selfAuth")) {
			answer = me.getString("phoneNumber").isEmpty() ? answer(INVALID_STATE, "no mobile number to authenticate")
					: answer(OK, "authenticated " + me.get("phoneNumber"));
		} else if (action.equals("setNickname")) {
			String nickname = form.getOrDefault("nickname", "");
			answer = nickname.isEmpty() ? answer(INVALID_PARAM, "empty nickname") : answer(OK, "nickname set");
			if (!nickname.isEmpty()) {
				me.put("nickname", nickname);
			}
		} else if (action.equals("access")) {
			answer = answer(OK, "welcome").put("nickname", me.get("nickname"));
		} else if (action.equals("setUser")) {
			me.getJSONArray("links").put(form.get("type"));
			answer = answer(OK, "linked");
		} else if (action.equals("linkedState")) {
			JSONArray links = me.getJSONArray("links");
			answer = answer(OK, "linked state").put("buddyCount", me.getJSONArray("buddies").length())
					.put("mobileNumber", !me.getString("phoneNumber").isEmpty() || contains(links, "1"))
					.put("emailId", contains(links, "0") || me.has("id")).put("facebookId", contains(links, "2") || me.getJSONObject("channelIds").has("facebook"));
		} else if (action.equals("user")) {
			answer = answer(OK, "user").put("user", profile(me));
		} else if (action.equals("userList")) {
			JSONArray wanted = new JSONArray(form.get("list"));
			String key = "1".equals(form.get("type")) ? "phoneNumber" : "userKey";
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject user : users.values()) {
				if (contains(wanted, user.getString(key))) {
					found.add(user);
				}
			}
			answer = answer(OK, found.size() + " users").put("users", profiles(found));
		} else if (action.equals("buddyList") || action.equals("inviteList")) {
			JSONArray buddies = me.getJSONArray("buddies");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject user : users.values()) {
				if (user != me && contains(buddies, user.getString("userKey")) == action.equals("buddyList")) {
					found.add(user);
				}
			}
			answer = answer(OK, found.size() + " users").put(action.equals("buddyList") ? "buddies" : "users", profiles(found));
		} else if (action.equals("addBuddyFromContact")) {
			JSONArray numbers = new JSONArray(form.get("phoneNumbers"));
			int added = 0;
			for (JSONObject user : users.values()) {
				if (user != me && contains(numbers, user.getString("phoneNumber")) && !contains(me.getJSONArray("buddies"), user.getString("userKey"))) {
					me.getJSONArray("buddies").put(user.getString("userKey"));
					added++;
				}
			}
			answer = answer(OK, added + " buddies added").put("added", added);
		} else if (action.equals("channelUsers") || action.equals("addBuddyFromChannel")) {
			JSONArray ids = new JSONArray(form.get("ids"));
			JSONObject keys = new JSONObject();
			int added = 0;
			for (int i = 0; i < ids.length(); i++) {
				JSONObject user = byChannel(form.get("channelCode"), ids.getString(i));
				if (user != null) {
					keys.put(ids.getString(i), user.get("userKey"));
					if (action.equals("addBuddyFromChannel") && !contains(me.getJSONArray("buddies"), user.getString("userKey"))) {
						me.getJSONArray("buddies").put(user.getString("userKey"));
						added++;
					}
				}
			}
			answer = answer(OK, keys.length() + " users").put("users", keys).put("added", added);
		} else if (action.equals("disconnect")) {
			boolean linked = me.getJSONObject("channelIds").remove(form.get("channelCode")) != null;
			answer = linked ? answer(OK, "disconnected") : answer(INVALID_STATE, "not linked to " + form.get("channelCode"));
		} else if (action.equals("sendMessage")) {
			boolean known = users.containsKey(form.get("to"));
			if (known) {
				messages.add(new JSONObject().put("from", me.get("userKey")).put("to", form.get("to")).put("message", form.get("message")));
			}
			answer = known ? answer(OK, "sent") : answer(INVALID_PARAM, "no user " + form.get("to"));
		} else {
			answer = answer(INVALID_PARAM, "unknown call " + action);
		}
		StandInServer.reply(ex, 200, answer.toString());
	}
}
