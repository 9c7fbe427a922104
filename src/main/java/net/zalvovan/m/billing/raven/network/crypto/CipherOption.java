package net.zalvovan.m.billing.raven.network.crypto;

/**
 * Holds the cipher transformation name, key and IV together as strings.
 */
public class CipherOption {
	// Encryption algorithm (cipher transformation name).
	private String algorithm;
	
	// Key for the algorithm
	private String key;
	
	// IV vector
	private String iv;
	
	/**
	 * All three arguments must be non-null, because new String(null) throws a NullPointerException
	 * here.
	 */
	public CipherOption(String algorithm, String key, String iv) {
		this.algorithm = new String(algorithm);
		this.key = new String(key);
		this.iv = new String(iv);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getKey() {
		return key;
	}

	public String getIV() {
		return iv;
	}
}
