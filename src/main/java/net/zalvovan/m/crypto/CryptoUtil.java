/*
 * Inflates zlib-wrapped deflate bytes back into UTF-8 text.
 */
package net.zalvovan.m.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class CryptoUtil {
	/** Inflates deflate-compressed bytes to UTF-8 text. */
	public static String decompress(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// Zero output while the inflater still wants input or a dictionary means the data
				// ended early; without this check the loop would never finish.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("truncated deflate data");
				}
				out.write(buffer, 0, count);
			}
		} catch (DataFormatException e) {
			throw new IOException(e);
		} finally {
			// Frees the inflater's native memory on every path, errors included.
			inflater.end();
		}
		return out.toString("UTF-8");
	}
}
