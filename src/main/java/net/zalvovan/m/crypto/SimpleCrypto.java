/*
 * Encrypts a string with the cipher, key and IV of a CipherOption and returns the ciphertext as
 * Base64 on one line.
 */
package net.zalvovan.m.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.m.billing.raven.network.crypto.CipherOption;

/**
 * Encrypts text with the option's cipher, key and IV; the output is Base64 on one line.
 */
public class SimpleCrypto {
	public static String encrypt(String plain, CipherOption option) throws Exception {
		String transformation = option.getAlgorithm();
		Cipher cipher = Cipher.getInstance(transformation);
		// The key algorithm is the text before the first slash, so "AES/CBC/PKCS5Padding" gives
		// "AES"; the key bytes are the UTF-8 bytes of the key string.
		SecretKeySpec key = new SecretKeySpec(option.getKey().getBytes("UTF-8"), transformation.split("/")[0]);
		// An IV is passed only for a full transformation whose mode isn't ECB; a bare name such as
		// "AES", or any ECB mode, takes no IV.
		if (transformation.contains("/") && !transformation.contains("/ECB")) {
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(option.getIV().getBytes("UTF-8")));
		} else {
			cipher.init(Cipher.ENCRYPT_MODE, key);
		}
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
