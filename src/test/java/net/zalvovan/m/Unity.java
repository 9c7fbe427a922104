package net.zalvovan.m;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Test support: plays the Unity scripts' side, keeping the lines the Unity stand-in prints for each message. */
public final class Unity extends PrintStream {
	private static final String PREFIX = "UnitySendMessage ";
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	private Unity(PrintStream out) {
		// Autoflush so printed lines appear as they are written.
		super(out, true);
	}

	public static void listen() {
		// Wrapped only once, so repeated listens do not nest streams and record each line twice.
		if (!(System.out instanceof Unity)) {
			System.setOut(new Unity(System.out));
		}
		// Each listen starts with an empty history.
		messages.clear();
	}

	@Override
	public void println(String line) {
		if (line != null && line.startsWith(PREFIX)) {
			messages.add(line.substring(PREFIX.length()));
		}
		super.println(line);
	}

	/** The text of the newest message to "object.method", or null. */
	public static String last(String target) {
		synchronized (messages) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				// The trailing space keeps "X.On" from matching a message to "X.OnInit".
				if (messages.get(i).startsWith(target + " ")) {
					return messages.get(i).substring(target.length() + 1);
				}
			}
		}
		return null;
	}

	public static JSONObject json(String target) throws JSONException {
		// Throws if no message to the target has arrived, since last returns null.
		return new JSONObject(last(target));
	}
}
