/*
 * The Android host, played under Robolectric (test scope, never in the app): starts the stand-in server, then
 * reads one command a line from the script named by -Dscript and prints what a user would see. Run it with
 * stubs/run. After each command the main looper runs until the app's background requests have ended.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostDriver {
	private Activity activity;
	private final List<Service> services = new ArrayList<Service>();
	/** The app's own activities the app started, until they finish. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/** Activities started for other apps, not yet shown. */
	private final List<Intent> started = new ArrayList<Intent>();
	private final Map<Class<?>, Object> objects = new java.util.HashMap<Class<?>, Object>();
	private int toastsSeen;

	@Test
	public void run() throws Exception {
		StandInServer.start();
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				try {
					command(line.split("\\s+", 3));
				} catch (Exception e) {
					System.out.println("! " + e);
				}
				settle();
			}
		} finally {
			StandInServer.stop();
		}
	}

	private void command(String[] words) throws Exception {
		if (activity == null && !words[0].equals("start")) {
			throw new IllegalStateException("start an activity first");
		}
		switch (words[0]) {
		case "start":
			activity = Robolectric.buildActivity(Class.forName(words[1]).asSubclass(Activity.class)).setup().get();
			break;
		case "click":
			View view = find(words[1]);
			long now = SystemClock.uptimeMillis();
			// The touch events go straight to this view, so its parents never see or intercept
			// them. On a device, Android routes a real tap from the window's root down through
			// each parent.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
			break;
		case "broadcast":
			Intent intent = new Intent(words[1]).setPackage(activity.getPackageName());
			for (String pair : words.length > 2 ? words[2].split("\\s+") : new String[0]) {
				intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			activity.sendBroadcast(intent);
			break;
		case "type":
			((EditText) find(words[1])).setText(words.length > 2 ? words[2].replaceAll("^\"(.*)\"$", "$1") : "");
			break;
		case "link":
			WebView web = null;
			List<View> shown = WindowManagerGlobal.getInstance().getWindowViews();
			for (int i = shown.size() - 1; web == null && i >= 0; i--) {
				web = webView(shown.get(i));
			}
			if (web == null) {
				throw new IllegalStateException("no web view is shown");
			}
			WebViewClient client = shadowOf(web).getWebViewClient();
			if (client == null || !client.shouldOverrideUrlLoading(web, words[1])) {
				web.loadUrl(words[1]);
			}
			break;
		case "back":
			Dialog dialog = topDialog();
			if (dialog != null) {
				dialog.onBackPressed();
			} else {
				activity.onBackPressed();
			}
			break;
		case "show":
			show();
			break;
		case "shot":
			List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
			View root = windows.get(windows.size() - 1);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(words[1])) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + words[1]);
			break;
		case "new":
			Class<?> type = Class.forName(words[1]);
			for (Constructor<?> constructor : type.getConstructors()) {
				List<String> rest = tokens(words.length > 2 ? words[2] : "");
				if (wordCount(constructor.getParameterTypes()) == rest.size()) {
					objects.put(type, constructor.newInstance(arguments(constructor.getParameterTypes(), rest)));
					System.out.println("made " + type.getSimpleName());
					return;
				}
			}
			throw new IllegalArgumentException("no constructor of " + words[1] + " takes those words");
		case "call":
			String target = words[1];
			Class<?> owner = Class.forName(target.substring(0, target.lastIndexOf('.')));
			List<String> rest = tokens(words.length > 2 ? words[2] : "");
			for (Method method : owner.getMethods()) {
				if (method.getName().equals(target.substring(target.lastIndexOf('.') + 1))
						&& wordCount(method.getParameterTypes()) == rest.size()) {
					Object[] values;
					try {
						values = arguments(method.getParameterTypes(), rest);
					} catch (IllegalArgumentException e) {
						continue; // the words don't fit this overload: try the next one
					}
					Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : objects.get(owner), values);
					if (method.getReturnType() != void.class) {
						System.out.println("returned " + result);
						if (result != null) {
							objects.put(result.getClass(), result);
						}
					}
					return;
				}
			}
			throw new IllegalArgumentException("no method " + target + " takes those words");
		default:
			System.out.println("! unknown command " + words[0]);
		}
	}

	/** The words of a line; a word in double quotes may hold spaces. */
	private static List<String> tokens(String text) {
		List<String> tokens = new ArrayList<String>();
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(text);
		while (matcher.find()) {
			tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		return tokens;
	}

	/** Parameters the host fills itself: the activity, and a listener for each interface. */
	private static boolean hostFilled(Class<?> type) {
		return Context.class.isAssignableFrom(type) || (type.isInterface() && type != List.class && type != Map.class);
	}

	private static int wordCount(Class<?>[] types) {
		int count = 0;
		for (Class<?> type : types) {
			count += hostFilled(type) ? 0 : 1;
		}
		return count;
	}

	private Object[] arguments(Class<?>[] types, List<String> words) {
		Object[] values = new Object[types.length];
		int next = 0;
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (Context.class.isAssignableFrom(type)) {
				values[i] = activity;
			} else if (hostFilled(type)) {
				values[i] = listener(type);
			} else {
				values[i] = parse(type, words.get(next++));
			}
		}
		return values;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object parse(Class<?> type, String word) {
		if (word.equals("null")) {
			return null;
		} else if (word.startsWith("@") && (type == int.class || type == Integer.class)) {
			String[] resource = word.substring(1).split("/");
			return RuntimeEnvironment.getApplication().getResources().getIdentifier(resource[1], resource[0], RuntimeEnvironment.getApplication().getPackageName());
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(word);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(word);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(word);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class) type, word);
		} else if (type == List.class) {
			return new ArrayList<String>(java.util.Arrays.asList(word.split(",")));
		} else if (type == Map.class || type == Bundle.class) {
			Map<String, Object> map = new java.util.HashMap<String, Object>();
			Bundle bundle = new Bundle();
			for (String pair : word.split(",")) {
				String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
				map.put(key, value);
				bundle.putString(key, value);
			}
			return type == Map.class ? map : bundle;
		} else if (!type.isAssignableFrom(String.class)) {
			throw new IllegalArgumentException("no " + type.getSimpleName() + " from " + word);
		}
		return word;
	}

	/** A listener that prints each callback with its arguments. */
	private static Object listener(final Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getDeclaringClass() == Object.class) {
					return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0])
							: method.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy)) : type.getSimpleName();
				}
				System.out.println("callback " + type.getSimpleName() + "." + method.getName()
						+ (args == null ? "()" : java.util.Arrays.toString(args)));
				return null;
			}
		});
	}

	/**
	 * Runs the main looper, and starts the services and the app's own activities the app asked for, until no
	 * background request is running, for at most five seconds.
	 */
	private void settle() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		do {
			ShadowLooper.idleMainLooper();
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
				services.add(Robolectric.buildService(type, service).create().startCommand(0, services.size() + 1).get());
				ShadowLooper.idleMainLooper();
			}
			Intent screen;
			while ((screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				// Only an intent that names a component in the app's own package starts one of its
				// activities here. Every other intent, implicit ones included, is only recorded
				// for show and never launched. Android would instead resolve such an intent and
				// start the matching activity, even one of this app.
				if (screen.getComponent() != null && screen.getComponent().getPackageName().equals(activity.getPackageName())) {
					screens.add(Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup());
				} else {
					started.add(screen);
				}
			}
			for (ActivityController<? extends Activity> finished : new ArrayList<ActivityController<? extends Activity>>(screens)) {
				if (finished.get().isFinishing()) {
					screens.remove(finished.pause().stop().destroy());
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end
				&& (Session.getThreadPool().getActiveCount() > 0 || !Session.getThreadPool().getQueue().isEmpty()));
		ShadowLooper.idleMainLooper();
	}

	private List<Dialog> dialogs() {
		List<Dialog> showing = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				showing.add(dialog);
			}
		}
		return showing;
	}

	private Dialog topDialog() {
		List<Dialog> showing = dialogs();
		return showing.isEmpty() ? null : showing.get(showing.size() - 1);
	}

	/** A view by its id name (the app's ids, then the framework's, such as button1), in the top window first. */
	private View find(String name) {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (String pkg : new String[] {activity.getPackageName(), "android"}) {
			int id = activity.getResources().getIdentifier(name, "id", pkg);
			for (int i = windows.size() - 1; id != 0 && i >= 0; i--) {
				View view = windows.get(i).findViewById(id);
				if (view != null && view.isShown()) {
					return view;
				}
			}
		}
		throw new IllegalArgumentException("no view " + name);
	}

	private void show() {
		if (ShadowToast.shownToastCount() > toastsSeen) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			toastsSeen = ShadowToast.shownToastCount();
		}
		for (Intent intent : started) {
			System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
		}
		started.clear();
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (window.getVisibility() == View.VISIBLE) {
				System.out.println("window " + ((WindowManager.LayoutParams) window.getLayoutParams()).getTitle() + ":");
				print(window, "  ");
			}
		}
	}

	/** The shown web view in a window, or null. */
	private static WebView webView(View view) {
		if (view instanceof WebView && view.isShown()) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = webView(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String state = view.isEnabled() ? "" : " (disabled)";
		if (view instanceof WebView) {
			System.out.println(indent + name + " web: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + name + " " + view.getClass().getSimpleName() + ": \"" + ((TextView) view).getText() + "\"" + state);
		} else if (view instanceof EditText || view instanceof ImageView) {
			System.out.println(indent + name + " " + view.getClass().getSimpleName() + state);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
