/*
 * Stand-in for the game's servers (test scope, never in the app): one HTTP server on 127.0.0.1:18080 with a
 * handler per path that the SDK calls. Answers are computed from each request and the server's own state.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	public static final int PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + PORT;

	private static StandInServer running;

	private final HttpServer server;
	/** The platform's account server. */
	public final AccountServer accounts;
	/** Every batch the game-log collector got, un-gzipped, as the envelope log. */
	public final List<JSONObject> logBatches = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** While false the collector refuses each batch. */
	public volatile boolean acceptLogs = true;

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		handle("/gmc2/constants", this::constants);
		handle("/log", this::log);
		handle("/echo", this::echo);
		handle("/popup/config", this::popupConfig);
		handle("/popup/mobileNotice/", this::noticePage);
		handle("/popup/page/", this::popupPage);
		handle("/popup/image/", this::imagePopup);
		handle("/popup/img/", this::image);
		handle("/game/extend", this::gameInfo);
		accounts = new AccountServer(this);
		handle("/push/", this::push);
		handle("/pages/", this::page);
		handle("/goodReview", this::goodReview);
		handle("/consult", this::consult);
		handle("/duke", this::duke);
		handle("/catalog/product/product_update_check", this::catalogVersion);
		handle("/catalog/product/product_list_select", this::catalogList);
		server.start();
	}

	interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	/** Registers a handler; one that throws answers 500 with the error. */
	void handle(String path, Handler handler) {
		server.createContext(path, ex -> {
			try {
				handler.handle(ex);
			} catch (Exception e) {
				reply(ex, 500, String.valueOf(e));
			}
		});
	}

	public static synchronized StandInServer start() throws IOException {
		if (running == null) {
			running = new StandInServer();
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	/** The configuration constants: every service's addresses point back at this server. */
	private void constants(HttpExchange ex) throws Exception {
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String locale = ex.getRequestHeaders().getFirst("locale");
		JSONObject services = new JSONObject();
		JSONObject common = new JSONObject().put("game_log_url", BASE + "/log");
		services.put("netmarbles", common);
		JSONObject game = new JSONObject(common.toString());
		game.put("popup_url", BASE + "/popup/config");
		game.put("push_url", BASE + "/push");
		game.put("account_url", BASE + "/account");
		game.put("customer_support_url", BASE);
		for (String page : new String[] {"policy", "stipulation", "coupon", "achievement"}) {
			game.put(page + "_url", BASE + "/pages/" + page);
		}
		services.put(query.getOrDefault("gameCode", "unknown"), game);
		JSONObject answer = new JSONObject();
		answer.put("geoLocation", locale != null && locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "KR");
		answer.put("latency_send_log_percent", 100);
		answer.put("constants", services);
		reply(ex, 200, answer.toString());
	}

	/** The game-log collector: keeps each gzipped batch and answers "OK" while it accepts logs. */
	private void log(HttpExchange ex) throws Exception {
		byte[] raw = read(ex.getRequestBody());
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			raw = read(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)));
		}
		String body = form(new String(raw, StandardCharsets.UTF_8)).get("body");
		if (!acceptLogs || body == null) {
			reply(ex, 200, "\"FAIL\"");
			return;
		}
		logBatches.add(new JSONObject(body));
		reply(ex, 200, "\"OK\"");
	}

	/** Answers the method, query and body it got, for the HTTP transport's own jobs. */
	private void echo(HttpExchange ex) throws Exception {
		JSONObject answer = new JSONObject();
		answer.put("method", ex.getRequestMethod());
		answer.put("query", ex.getRequestURI().getRawQuery());
		answer.put("body", new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
		reply(ex, 200, answer.toString());
	}

	/** The popups the server holds: location, type ("0" image, "1" web page), priority, "don't show today" flag. */
	public final List<JSONObject> popups = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Game code to package name, for the game-info server. */
	public final Map<String, String> games = new HashMap<String, String>();

	{
		try {
			popups.add(popup(1, 1, "1", 1, "Y"));
			popups.add(popup(2, 1, "0", 2, "Y"));
			popups.add(popup(3, 2, "0", 1, "N"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		games.put("marblepop", "net.zalvovan.m.marblepop");
		games.put("racer", "net.zalvovan.game.racer");
	}

	public static JSONObject popup(int seq, int location, String type, int priority, String todayEnable) throws JSONException {
		JSONObject entry = new JSONObject();
		entry.put("seq", seq);
		entry.put("webViewLoc", location);
		entry.put("webViewTypeCd", type);
		entry.put("priority", priority);
		entry.put("todayEnableFlag", todayEnable);
		entry.put("segmentInfo", new JSONObject().put("csId", seq * 10).put("hId", seq * 100L).put("sId", seq * 1000L));
		return entry;
	}

	/** The popup settings for the user in the request: notice pages, game-info base, market and popup entries. */
	private void popupConfig(HttpExchange ex) throws Exception {
		Map<String, String> form = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
		String userKey = form.get("userKey");
		if (userKey == null || userKey.isEmpty()) {
			reply(ex, 400, "{\"message\":\"userKey is required\"}");
			return;
		}
		JSONObject answer = new JSONObject();
		answer.put("noticeUrl", new JSONObject().put("1", BASE + "/popup/mobileNotice/1").put("2", BASE + "/popup/mobileNotice/2"));
		answer.put("gameUrl", BASE + "/game");
		answer.put("marketType", "1".equals(form.get("marblePopType")) ? "tStore" : "google");
		JSONArray list = new JSONArray();
		synchronized (popups) {
			for (JSONObject popup : popups) {
				JSONObject entry = new JSONObject(popup.toString());
				int seq = entry.getInt("seq");
				entry.put("fileUrl", "0".equals(entry.getString("webViewTypeCd")) ? BASE + "/popup/image/" + seq + ".html"
						: BASE + "/popup/page/" + seq + "?userKey=" + userKey);
				list.put(entry);
			}
		}
		answer.put("popups", list);
		reply(ex, 200, answer.toString());
	}

	/** A notice list (/mobileNotice/<index>) or article (/mobileNotice/<index>/<seq>) with the links pages use. */
	private void noticePage(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		html(ex, "<h1>Notice " + path.substring(path.lastIndexOf('/') + 1) + "</h1>"
				+ "<a href=\"" + path + "/7\">Article 7</a> <a href=\"http://[run]racer\">Play racer</a>");
	}

	/** A web popup page with a reward link. */
	private void popupPage(HttpExchange ex) throws Exception {
		String seq = ex.getRequestURI().getPath().substring("/popup/page/".length());
		html(ex, "<h1>Popup " + seq + "</h1><a href=\"http://receiveRewardOk?action=" + BASE + "/popup/page/reward" + seq + "\">Reward</a>");
	}

	/** An image popup's HTML: one image and its link. */
	private void imagePopup(HttpExchange ex) throws Exception {
		String seq = ex.getRequestURI().getPath().replaceAll("\\D", "");
		html(ex, "<a href=\"http://[selfLink]" + BASE + "/popup/page/" + seq + "\"><img src=\"" + BASE + "/popup/img/popup" + seq + ".png\"></a>");
	}

	/** A solid PNG whose colour comes from its name. */
	private void image(HttpExchange ex) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int color = ex.getRequestURI().getPath().hashCode() & 0xFFFFFF;
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				image.setRGB(x, y, color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, out.size());
		try (OutputStream body = ex.getResponseBody()) {
			out.writeTo(body);
		}
	}

	/** Game info: the game's package and its store link, or an empty package for a game it doesn't know. */
	private void gameInfo(HttpExchange ex) throws Exception {
		String gameCode = form(ex.getRequestURI().getRawQuery()).getOrDefault("gameCode", "");
		String pkg = games.getOrDefault(gameCode, "");
		JSONObject game = new JSONObject();
		game.put("packageName", new JSONObject().put("googlePackage", pkg).put("tStorePackage", pkg));
		game.put("appStores", new JSONArray().put(new JSONObject().put("appStoreType", "googleMobile").put("appStoreUrl", "market://details?id=" + pkg)));
		reply(ex, 200, new JSONObject().put("games", new JSONArray().put(game)).toString());
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		reply(ex, 200, "<html><body>" + body + "</body></html>");
	}

	/** The SKU catalog: its version, its products (catalog rows) and how many lists it gave out. */
	public volatile String catalogVersion = "20261201";
	public final List<JSONObject> products = Collections.synchronizedList(new ArrayList<JSONObject>());
	public volatile int catalogLists = 0;

	{
		try {
			products.add(product("gem_100", "net.zalvovan.gem100", "100 gems", "1.99"));
			products.add(product("gem_500", "net.zalvovan.gem500", "500 gems", "7.99"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static JSONObject product(String productId, String marketId, String name, String amount) throws JSONException {
		return new JSONObject().put("CP_SUPPLY_BINDING_PRODUCT_NO", productId).put("STORE_PRODUCT_NO", marketId)
				.put("PRODUCT_NAME", name).put("PRODUCT_NOTE", name + " for the game").put("AMT", amount)
				.put("CURRENCY_UNIT_CD", "USD").put("CURRENCY_SYMBOL_CVALUE", "$");
	}

	private JSONObject catalogAnswer(Map<String, String> form) throws Exception {
		if (!"GooglePlay".equals(form.get("storeType"))) {
			return new JSONObject().put("RESULTCODE", 1).put("RESULTMESSAGE", "unknown store " + form.get("storeType"));
		}
		return new JSONObject().put("RESULTCODE", 0).put("RESULTMESSAGE", "OK").put("LASTUPDATE", catalogVersion);
	}

	private void catalogVersion(HttpExchange ex) throws Exception {
		reply(ex, 200, catalogAnswer(form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8))).toString());
	}

	/** The catalog rows of the products named in the request's "param" (comma-separated); unknown ids are left out. */
	private void catalogList(HttpExchange ex) throws Exception {
		Map<String, String> form = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
		JSONObject answer = catalogAnswer(form);
		if (answer.getInt("RESULTCODE") == 0) {
			catalogLists++;
			List<String> wanted = java.util.Arrays.asList(form.getOrDefault("param", "").split(","));
			JSONArray rows = new JSONArray();
			synchronized (products) {
				for (JSONObject product : products) {
					if (wanted.contains(product.getString("CP_SUPPLY_BINDING_PRODUCT_NO"))) {
						rows.put(product);
					}
				}
			}
			answer.put("DATA", rows);
			answer.put("TOTALROWS", rows.length());
		}
		reply(ex, 200, answer.toString());
	}

	/** The push server's registrations (registration id to its form) and the pushes it sent. */
	public final Map<String, Map<String, String>> registrations = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	public final List<Map<String, String>> pushes = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** /push/register, /push/unregister, and /push/send, which answers whether its target user is registered and allows pushes. */
	private void push(HttpExchange ex) throws Exception {
		Map<String, String> form = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
		String action = ex.getRequestURI().getPath().substring("/push/".length());
		JSONObject answer = new JSONObject().put("response", 0);
		if (action.equals("register")) {
			registrations.put(form.get("registrationId"), form);
			answer.put("message", "registered");
		} else if (action.equals("unregister")) {
			boolean known = registrations.remove(form.get("registrationId")) != null;
			answer.put("response", known ? 0 : 0x00015001).put("message", known ? "unregistered" : "unknown registration");
		} else {
			int registered = 0;
			int allowed = 0;
			synchronized (registrations) {
				for (Map<String, String> registration : registrations.values()) {
					if (registration.get("userKey").equals(form.get("userKey")) && registration.get("gameCode").equals(form.get("gameCode"))) {
						registered++;
						allowed += "true".equals(registration.get("pushAllow")) ? 1 : 0;
					}
				}
			}
			if (allowed > 0) {
				pushes.add(form);
				answer.put("message", "sent to " + allowed + " device(s)");
			} else {
				answer.put("response", 0x00015001).put("message", registered > 0 ? "the user does not allow pushes" : "the user is not registered");
			}
		}
		reply(ex, 200, answer.toString());
	}

	/** The platform's pages: policy, terms, and the coupon and achievement pages, whose reward link pays the user. */
	private void page(HttpExchange ex) throws Exception {
		String page = ex.getRequestURI().getPath().substring("/pages/".length());
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String reward = page.equals("coupon") || page.equals("achievement")
				? "<a href=\"http://receiveRewardOk?" + page + "=" + query.get("userKey") + "\">Get the reward</a>" : "";
		html(ex, "<h1>" + page + " of " + query.get("gameCode") + "</h1><p>for " + query.get("userKey") + "</p>" + reward);
	}

	/** Who joined the review event: service code and user (encrypted user key or public token). */
	public final List<String> reviews = Collections.synchronizedList(new ArrayList<String>());

	/** GET: may the user still review this month; POST: records the review and answers the reward. */
	private void goodReview(HttpExchange ex) throws Exception {
		boolean post = "POST".equals(ex.getRequestMethod());
		Map<String, String> form = form(post ? new String(read(ex.getRequestBody()), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String user = form.containsKey("userKey") ? form.get("userKey") : cookie != null && cookie.startsWith("PublicToken=") ? cookie : null;
		if (user == null || user.isEmpty()) {
			reply(ex, 401, "{\"message\":\"who are you?\"}");
			return;
		}
		String review = form.get("serviceCode") + "/" + user;
		boolean done = reviews.contains(review);
		if (!post) {
			reply(ex, 200, new JSONObject().put("reviewable", !done).put("message", done ? "You joined this month's review event already."
					: "Review " + form.get("serviceCode") + " this month and get 100 gems!").put("reviewUrl", "market://details?id=" + form.get("serviceCode")).toString());
		} else if (done) {
			reply(ex, 409, "{\"message\":\"already rewarded\"}");
		} else {
			reviews.add(review);
			reply(ex, 200, new JSONObject().put("result", "OK").put("reward", "100 gems").toString());
		}
	}

	/** The one-to-one consult page for the type and user asked for. */
	private void consult(HttpExchange ex) throws Exception {
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		html(ex, "<h1>Consult " + query.get("consultType") + "</h1><p>Game " + query.get("gameCode") + ", user " + query.get("userKey") + "</p>");
	}

	/** The community host: answers the request body it got, deflate-compressed. */
	private void duke(HttpExchange ex) throws Exception {
		byte[] body = ("{\"received\":" + JSONObject.quote(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)) + "}").getBytes(StandardCharsets.UTF_8);
		java.util.zip.Deflater deflater = new java.util.zip.Deflater();
		deflater.setInput(body);
		deflater.finish();
		byte[] buffer = new byte[body.length + 64];
		int length = deflater.deflate(buffer);
		ex.getResponseHeaders().set("Content-Encoding", "deflate");
		ex.sendResponseHeaders(200, length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(buffer, 0, length);
		}
	}

	/** Every log record the collector got, in order, out of the envelopes. */
	public List<JSONObject> logs() throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		synchronized (logBatches) {
			for (JSONObject batch : logBatches) {
				JSONArray des = batch.getJSONArray("I_LogDes");
				for (int i = 0; i < des.length(); i++) {
					result.add(des.getJSONObject(i));
				}
			}
		}
		return result;
	}

	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (!ex.getResponseHeaders().containsKey("Content-Type")) {
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
