package net.zalvovan.m.log;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the device tracking id in a file on external storage, shared by the SDK's apps. A copy stays in
 * memory, so the id is stable within a process when the storage can't be written.
 */
public class SDCardCommonFileStorage {
	private static final String FILE_NAME = ".zalvovan/tid";
	/**
	 * Static, so every instance shares it. Once it holds a value, the file is not read again.
	 */
	private static String trackingId;

	private File getFile() {
		return new File(Environment.getExternalStorageDirectory(), FILE_NAME);
	}

	public String loadTrackingId() {
		if (trackingId == null) {
			try (FileInputStream in = new FileInputStream(getFile())) {
				// Surrounding whitespace, such as a trailing newline, is not part of the id.
				trackingId = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			} catch (Exception e) {
				// A missing or unreadable file gives null, and the next call reads it again.
				return null;
			}
		}
		return trackingId;
	}

	public void saveTrackingId(String id) {
		// Set in memory first, so the id holds for this process even if the write fails.
		trackingId = id;
		try {
			File file = getFile();
			// Creates the hidden folder on the first save.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(id.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// the in-memory copy stays
		}
	}
}
