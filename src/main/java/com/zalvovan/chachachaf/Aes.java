package com.zalvovan.chachachaf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The game's AES key for its saved data: 128 bits derived from the app's name, so it is the same at every start.
 */
public class Aes {
	private static final String SEED = "com.zalvovan.chachachaf";

	public byte[] getSecretKey() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes(StandardCharsets.UTF_8));
			// Keeps the first 16 of the digest's 32 bytes, which gives the 128-bit AES key length.
			return Arrays.copyOf(digest, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
