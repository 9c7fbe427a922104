/*
 * Works on private static fields through get and set, which use reflection with setAccessible.
 * await polls a condition while idling the Robolectric main looper, so callbacks posted to the
 * main thread run in the test thread. runStartedServices and initializePlatform are built on these
 * helpers.
 */
package net.zalvovan.m;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.zalvovan.m.billing.raven.ext.NativeProxy;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.sku.CacheManager;
import net.zalvovan.m.log.LogManager;
import net.zalvovan.m.log.NMLog;
import net.zalvovan.m.platform.api.MobilePlatform;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.manager.Manager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Test support: puts the SDK's static state back to a fresh process, and waits for background work. */
public final class Sdk {
	private Sdk() {
	}

	/**
	 * Tests call this first, before building anything that reads the statics.
	 */
	public static void reset() throws Exception {
		set(Session.class, "applicationContext", null);
		set(Session.class, "configuration", null);
		set(Session.class, "constants", null);
		set(Session.class, "countryCode", null);
		set(Session.class, "sessionStatus", 0);
		((List<?>) get(Session.class, null, "callbacks")).clear();
		set(NMLog.class, "gameLogUrl", null);
		Object logManager = get(LogManager.class, null, "instance");
		// The old LogManager's timer is cancelled before the instance is dropped; otherwise its
		// scheduled flushes would keep running into the next test.
		if (logManager != null) {
			((Timer) get(LogManager.class, logManager, "timer")).cancel();
		}
		set(LogManager.class, "instance", null);
		set(IAP.class, "theInstance", null);
		((ThreadLocal<?>) get(IAP.class, null, "perThreadInstance")).remove();
		// remove() on the ThreadLocal clears only the calling thread's value.
		IAP.iapFactory.clear();
		set(NativeProxy.class, "theInstance", null);
		set(Manager.class, "instance", null);
		CacheManager.preferences.clear();
		CacheManager.verinfos.clear();
	}

	/** Plays the system's part for started services: each one is created and given its start command. */
	public static List<ServiceController<? extends Service>> runStartedServices() throws Exception {
		List<ServiceController<? extends Service>> started = new ArrayList<ServiceController<? extends Service>>();
		ShadowLooper.idleMainLooper();
		Intent intent;
		// Drains started-service intents, and each intent must name a component; the looper is
		// idled after each start so that services started in turn are picked up too.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Start ids run 1, 2, 3 in start order.
			started.add(Robolectric.buildService(type, intent).create().startCommand(0, started.size() + 1));
			ShadowLooper.idleMainLooper();
		}
		return started;
	}

	/** Runs the main looper until a listener has put its answer in, and gives it. */
	public static <T> T await(AtomicReference<T> answer) throws InterruptedException {
		await(() -> answer.get() != null);
		return answer.get();
	}

	/** MobilePlatform.initialize, as the game calls it first; it must succeed. */
	public static void initializePlatform(Activity activity) throws InterruptedException {
		AtomicReference<Result> result = new AtomicReference<Result>();
		MobilePlatform.initialize(activity, result::set);
		// A failed Result's text becomes the AssertionError message.
		if (!await(result).isSuccess()) {
			throw new AssertionError(result.get().toString());
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any idling, so one that already holds returns at once;
		// otherwise it is polled every 20 ms until the deadline passes.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/**
	 * Pass null as target for a static field.
	 */
	static Object get(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// Always writes the static field; there is no instance target.
		field.set(null, value);
	}
}
