/*
 * Adapts the shared IabHelper to IIAP for Google Play. initialize must run first, because it
 * stores the store key that toPurchase puts into every purchase as the application id. The game's
 * transaction id is sent as the developer payload and is parsed back from owned purchases.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.Result;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play billing through the shared IabHelper. The game's transaction id travels as the developer payload.
 */
public class GooglePlayIAP implements IIAP {
	private static final String TAG = "GooglePlayIAP";

	/**
	 * Stays null until initialize runs.
	 */
	private String applicationId;

	@Override
	public void initialize(Context context, String storeKey, final OnInitializeListener listener) {
		applicationId = storeKey;
		IAP.getHelper(context).startSetup(storeKey, new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(int response, String message) {
				IAP.logIAP(TAG, "setup: " + response + " " + message);
				// Only an OK setup counts as success. Every other code is reported as
				// INITIALIZE_FAIL together with the helper's message.
				if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
					listener.onInitialize(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK));
				} else {
					listener.onInitialize(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), message));
				}
			}
		});
	}

	@Override
	public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		try {
			// Runs synchronously on the caller's thread. An IllegalStateException from the helper
			// is reported as INVALID_STATE with a null list instead of the purchases.
			for (IabHelper.OwnedPurchase owned : IAP.getHelper(context).queryPurchases()) {
				purchases.add(toPurchase(owned));
			}
		} catch (IllegalStateException e) {
			listener.onGetRemainTransactions(new IAPResult(Result.INVALID_STATE, e.getMessage()), null);
			return;
		}
		listener.onGetRemainTransactions(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), purchases);
	}

	@Override
	public void purchase(Activity activity, final long transactionId, String productId, final OnPurchaseListener listener) {
		// The transaction id travels as text, for example 1234 becomes "1234", which toPurchase
		// parses back.
		IAP.getHelper(activity).launchPurchaseFlow(activity, productId, String.valueOf(transactionId),
				new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(int response, String message, IabHelper.OwnedPurchase purchase) {
						IAP.logIAP(TAG, "purchase: " + response + " " + message);
						// An OK response with no purchase falls through to the last branch and is
						// reported as PURCHASE_CANCELD.
						if (response == IabHelper.BILLING_RESPONSE_RESULT_OK && purchase != null) {
							listener.onPurchase(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), toPurchase(purchase));
						} else if (response == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
							listener.onPurchase(new IAPResult(Result.USER_CANCELED, message), null);
						} else {
							listener.onPurchase(new IAPResult(Result.PURCHASE_CANCELD, message), null);
						}
					}
				});
	}

	@Override
	public void purchase(Activity activity, String productId, long transactionId, OnPurchaseListener listener) {
		purchase(activity, transactionId, productId, listener);
	}

	@Override
	public void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener listener) {
		// Purchases are consumed in order and the loop stops at the first failure, so earlier ones
		// stay consumed. An empty list reports OK.
		for (Purchase purchase : purchases) {
			String token;
			try {
				// The token comes from purchaseToken in the purchase data. It is empty when that
				// key is absent and null when the data is not JSON.
				token = new JSONObject(purchase.getPurchaseData()).optString("purchaseToken");
			} catch (JSONException e) {
				token = null;
			}
			if (IAP.getHelper(context).consume(token) != IabHelper.BILLING_RESPONSE_RESULT_OK) {
				listener.onConsumeItems(new IAPResult(Result.INVALID_PARAM, "Item not owned: " + purchase.getProductId()));
				return;
			}
		}
		listener.onConsumeItems(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK));
	}

	private Purchase toPurchase(IabHelper.OwnedPurchase owned) {
		long transactionId = 0;
		try {
			// For example the payload "1234" gives 1234. A null or non-numeric payload leaves 0.
			transactionId = Long.parseLong(owned.developerPayload);
		} catch (NumberFormatException e) {
			// a purchase made outside the game carries no transaction id
		}
		// Google Play gives no currency or amount here, so these are "" and 0, and the original
		// JSON serves as both the purchase data and the receipt.
		return new PurchaseImpl(transactionId, StoreType.GooglePlay.getType(), applicationId, owned.sku, owned.orderId, "", 0,
				owned.originalJson, owned.signature, owned.originalJson);
	}
}
