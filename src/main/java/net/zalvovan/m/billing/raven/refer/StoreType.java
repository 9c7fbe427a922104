package net.zalvovan.m.billing.raven.refer;

/**
 * The stores the library serves; the name is also the SKU cache's preferences name.
 */
public enum StoreType {
	GooglePlay("GooglePlay", "3.0.0_r1");

	private final String type;
	private final String version;

	StoreType(String type, String version) {
		this.type = type;
		this.version = version;
	}

	/** The store of that name, or null. */
	public static StoreType getType(String type) {
		for (StoreType storeType : values()) {
			// Matches regardless of case, e.g. "googleplay" finds GooglePlay; a null name matches
			// nothing and gives null.
			if (storeType.type.equalsIgnoreCase(type)) {
				return storeType;
			}
		}
		return null;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}
}
