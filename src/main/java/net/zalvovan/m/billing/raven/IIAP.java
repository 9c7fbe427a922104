/*
 * Describes one store's billing. It is set up with initialize, then lists unconsumed purchases,
 * buys, and consumes what the game has granted. Every result comes through a listener.
 */
package net.zalvovan.m.billing.raven;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;

/**
 * One store's in-app billing, as the IAP facade drives it.
 */
public interface IIAP {
	void initialize(Context context, String storeKey, OnInitializeListener listener);

	void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener);

	/**
	 * This overload and the next take the same values in a different order, so an implementation
	 * can forward one to the other.
	 */
	void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener listener);

	void purchase(Activity activity, String productId, long transactionId, OnPurchaseListener listener);

	void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener listener);
}
