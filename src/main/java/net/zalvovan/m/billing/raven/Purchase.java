package net.zalvovan.m.billing.raven;

/**
 * A purchase made in a store, with the game's own transaction id.
 */
public interface Purchase {
	/**
	 * 0 when the store purchase carries no game transaction id.
	 */
	long getTransactionId();

	String getStoreType();

	String getApplicationId();

	String getProductId();

	String getTransactionIdOnMarket();

	String getCurrencyCodeOnMarket();

	long getAmountMicrosOnMarket();

	String getPurchaseData();

	String getSignature();

	String getReceipt();

	String toJSONString();
}
