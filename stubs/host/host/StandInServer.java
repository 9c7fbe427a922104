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
	/** Every batch the game-log collector got, un-gzipped, as the envelope log. */
	public final List<JSONObject> logBatches = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** While false the collector refuses each batch. */
	public volatile boolean acceptLogs = true;

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		handle("/gmc2/constants", this::constants);
		handle("/log", this::log);
		handle("/echo", this::echo);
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
		services.put(query.getOrDefault("gameCode", "unknown"), new JSONObject(common.toString()));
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
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
