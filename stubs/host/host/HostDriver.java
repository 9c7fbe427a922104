/*
 * The Android host, played under Robolectric (test scope, never in the app): starts the stand-in server, then
 * reads one command a line from the script named by -Dscript and prints what a user would see. Run it with
 * stubs/run. After each command the main looper runs until the app's background requests have ended.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostDriver {
	private Activity activity;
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
		switch (words[0]) {
		case "start":
			activity = Robolectric.buildActivity(Class.forName(words[1]).asSubclass(Activity.class)).setup().get();
			break;
		case "click":
			find(words[1]).performClick();
			break;
		case "type":
			((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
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
			View root = topDialog() != null ? topDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(words[1])) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + words[1]);
			break;
		default:
			System.out.println("! unknown command " + words[0]);
		}
	}

	/** Runs the main looper until no background request is running, for at most five seconds. */
	private void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		do {
			ShadowLooper.idleMainLooper();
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

	/** A view by its id name: in the top dialog first (app ids, then the framework's, such as button1), then the activity. */
	private View find(String name) {
		Dialog dialog = topDialog();
		for (String pkg : new String[] {activity.getPackageName(), "android"}) {
			int id = activity.getResources().getIdentifier(name, "id", pkg);
			View view = id == 0 ? null : dialog != null ? dialog.findViewById(id) : activity.findViewById(id);
			if (view != null) {
				return view;
			}
		}
		throw new IllegalArgumentException("no view " + name);
	}

	private void show() {
		if (ShadowToast.shownToastCount() > toastsSeen) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			toastsSeen = ShadowToast.shownToastCount();
		}
		System.out.println("activity " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView(), "  ");
		for (Dialog dialog : dialogs()) {
			System.out.println("dialog " + dialog.getClass().getSimpleName() + ":");
			print(dialog.getWindow().getDecorView(), "  ");
		}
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
