package net.zalvovan.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import host.StandInServer;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.crashreport.CrashReport;
import net.zalvovan.m.log.LogManager;
import net.zalvovan.m.log.NMLog;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
	private StandInServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		server = StandInServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/**
	 * Waits for the initialize callback; these tests treat type 2 as a finished initialization,
	 * while the failure test expects a lower type.
	 */
	private void initializeSession() throws Exception {
		AtomicReference<Integer> type = new AtomicReference<Integer>();
		Session.initialize(context, (status, t) -> type.set(t));
		Sdk.await(() -> type.get() != null);
		assertEquals(2, (int) type.get());
	}

	@Test
	public void sessionFetchesConstantsFromTheServer() throws Exception {
		assertNull(Session.getConstants("game_log_url"));
		// The country code here follows the default locale, so KOREA yields "KR".
		Locale.setDefault(Locale.KOREA);
		initializeSession();
		assertEquals("marblepop", Session.getGameCode());
		assertEquals(StandInServer.BASE + "/log", Session.getConstants("game_log_url"));
		assertEquals(StandInServer.BASE + "/log", Session.getConstants("netmarbles", "game_log_url"));
		assertEquals("KR", Session.getCountryCode());
		// a second caller is answered at once, without another fetch
		AtomicReference<Integer> again = new AtomicReference<Integer>();
		Session.initialize(context, (status, t) -> again.set(t));
		assertEquals(2, (int) again.get());
	}

	@Test
	public void sessionReportsFailureWhenTheServerIsDown() throws Exception {
		// With the server stopped before the fetch, the status is 65539, the same code
		// HttpConnector reports for a closed port further down.
		StandInServer.stop();
		AtomicReference<int[]> got = new AtomicReference<int[]>();
		Session.initialize(context, (status, t) -> got.set(new int[] {status, t}));
		Sdk.await(() -> got.get() != null);
		assertEquals(65539, got.get()[0]);
		assertTrue(got.get()[1] < 2);
	}

	@Test
	public void httpConnectorReachesTheServerBlockingAndWithCallback() throws Exception {
		initializeSession();
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "a b");
		// The blocking form POSTs the params form-encoded, so the space in "a b" arrives as "+".
		HttpResponse response = new HttpConnector(StandInServer.BASE + "/echo").execute(params);
		JSONObject echo = new JSONObject(EntityUtils.toString(response.getEntity()));
		assertEquals("POST", echo.getString("method"));
		assertEquals("name=a+b", echo.getString("body"));

		AtomicReference<Object[]> got = new AtomicReference<Object[]>();
		// The GET form puts the params in the query string, and the callback reports code 0 on
		// success.
		new HttpConnector(StandInServer.BASE + "/echo", "GET").execute(context, params, (code, data) -> got.set(new Object[] {code, data}));
		Sdk.await(() -> got.get() != null);
		assertEquals(0, got.get()[0]);
		assertEquals("name=a+b", new JSONObject((String) got.get()[1]).getString("query"));
		got.set(null);
		// A query already in the URL is kept, and the params are appended after "&", giving
		// "lang=ko&name=a+b".
		new HttpConnector(StandInServer.BASE + "/echo?lang=ko", "GET").execute(context, params, (code, data) -> got.set(new Object[] {code, data}));
		Sdk.await(() -> got.get() != null);
		assertEquals("lang=ko&name=a+b", new JSONObject((String) got.get()[1]).getString("query"));

		got.set(null);
		// Nothing listens on port 1, so the connection fails.
		new HttpConnector("http://127.0.0.1:1/closed").execute(context, params, (code, data) -> got.set(new Object[] {code, data}));
		Sdk.await(() -> got.get() != null);
		assertEquals(65539, got.get()[0]);
	}

	/**
	 * Smallest game log the tests send: log id, detail id and a channel user id.
	 */
	private static Map<String, Object> log(int id, int detail) {
		Map<String, Object> log = new HashMap<String, Object>();
		log.put("I_LogId", id);
		log.put("I_LogDetailId", detail);
		log.put("I_ChannelUserId", "user-1");
		return log;
	}

	/**
	 * The JSON queue of unsent logs from LogManager's preferences; null once nothing is waiting.
	 */
	private String queued() {
		return context.getSharedPreferences(LogManager.PREFS_NAME, 0).getString(LogManager.PREFS_KEY, null);
	}

	@Test
	public void gameLogsAreSentInBatchesAndKeptWhenTheCollectorRefuses() throws Exception {
		initializeSession();
		// With a batch size of 2, the first log stays queued and the second fills the batch, so
		// both go in one request and the queue is cleared.
		Session.setMaxGameLogDataCount(2);
		NMLog.sendGameLog(context, log(10, 1));
		assertTrue(queued().contains("\"I_LogId\":10"));
		NMLog.sendGameLog(context, log(10, 2));
		Sdk.await(() -> server.logBatches.size() == 1);
		assertEquals(2, server.logs().size());
		assertEquals("user-1", server.logBatches.get(0).getString("I_ChannelUserId"));
		assertNull(queued());

		// The collector refuses the next full batch; the fail count becomes 1 and both logs stay
		// queued.
		server.acceptLogs = false;
		NMLog.sendGameLog(context, log(11, 1));
		NMLog.sendGameLog(context, log(11, 2));
		SharedPreferences prefs = context.getSharedPreferences(LogManager.PREFS_NAME, 0);
		Sdk.await(() -> prefs.getInt(LogManager.PREFS_FAIL_COUNT, 0) == 1);
		assertTrue(queued().contains("\"I_LogId\":11"));

		server.acceptLogs = true;
		NMLog.sendSavedLog(context, "netmarbles");
		Sdk.await(() -> server.logBatches.size() == 2);
		assertNull(queued());
		// The default -1 keeps a missing key from passing; a successful flush stores 0.
		Sdk.await(() -> prefs.getInt(LogManager.PREFS_FAIL_COUNT, -1) == 0);
	}

	@Test
	public void failedTimerFlushRaisesTheStoredFailCount() throws Exception {
		initializeSession();
		SharedPreferences prefs = context.getSharedPreferences(LogManager.PREFS_NAME, 0);
		// A seeded count of 2 and a seeded queue give the flush something to send; its failure
		// raises the count to 3.
		prefs.edit().putInt(LogManager.PREFS_FAIL_COUNT, 2).commit();
		prefs.edit().putString(LogManager.PREFS_KEY, "[{\"I_LogId\":9,\"I_LogDetailId\":1}]").commit();
		server.acceptLogs = false;
		NMLog.sendSavedLog(context, "netmarbles");
		Sdk.await(() -> prefs.getInt(LogManager.PREFS_FAIL_COUNT, 0) == 3);
	}

	@Test
	public void crashIsSavedAndDeliveredByTheNextFlush() throws Exception {
		// CrashReport.init installs its own default handler, so the previous one is restored in
		// finally; join waits until the crashing thread and its handler have finished.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		try {
			CrashReport.init(context);
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			crashing.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		initializeSession();
		// A batch size of 1 sends the single saved crash log at once, as log id 202 with detail 1.
		Session.setMaxGameLogDataCount(1);
		CrashReport.sendSavedCrashLog();
		Sdk.await(() -> server.logBatches.size() == 1);
		List<JSONObject> logs = server.logs();
		assertEquals(202, logs.get(0).getInt("I_LogId"));
		assertEquals(1, logs.get(0).getInt("I_LogDetailId"));
		String trace = logs.get(0).getJSONObject("I_LogDes").getString("ReportContent");
		assertTrue(trace, trace.contains("IllegalStateException: boom"));
		// once handed on, the saved crash is not reported again
		Session.setMaxGameLogDataCount(2);
		CrashReport.sendSavedCrashLog();
		assertNull(queued());
	}
}
