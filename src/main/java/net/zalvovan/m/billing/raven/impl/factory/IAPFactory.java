package net.zalvovan.m.billing.raven.impl.factory;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.impl.google.googleplay.GooglePlayIAP;
import net.zalvovan.m.billing.raven.refer.StoreType;

public class IAPFactory {
	/** The store's billing, or null for an unknown store. */
	public static IIAP create(StoreType type) {
		if (type == StoreType.GooglePlay) {
			return new GooglePlayIAP();
		}
		// Callers must handle null: GooglePlay is the only store with billing here.
		return null;
	}
}
