/*
 * Stand-in for the Google Play billing service behind IabHelper, which no registry serves. It answers unpaid:
 * nothing is owned, every purchase flow is refused as cancelled by the user, and consuming what is not owned
 * fails. Only a test's own call to putPurchase puts an owned purchase in.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** An owned purchase as the billing service gives it: the signed JSON and its signature. */
	public static class OwnedPurchase {
		public final String packageName;
		public final String sku;
		public final String orderId;
		public final String token;
		public final String developerPayload;
		public final String originalJson;
		public final String signature = "";

		OwnedPurchase(String packageName, String sku, String orderId, String token, String developerPayload) throws JSONException {
			this.packageName = packageName;
			this.sku = sku;
			this.orderId = orderId;
			this.token = token;
			this.developerPayload = developerPayload;
			this.originalJson = new JSONObject().put("orderId", orderId).put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(int response, String message);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(int response, String message, OwnedPurchase purchase);
	}

	private static final List<OwnedPurchase> owned = new ArrayList<OwnedPurchase>();
	private static int orders = 0;

	private final Context context;
	private boolean setUp = false;

	public IabHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Test only, so package-private: the account owns this product, bought with this payload. */
	static synchronized OwnedPurchase putPurchase(String packageName, String sku, String developerPayload) throws JSONException {
		orders++;
		OwnedPurchase purchase = new OwnedPurchase(packageName, sku, "GPA.0000-" + orders, "token-" + orders + "-" + sku, developerPayload);
		owned.add(purchase);
		return purchase;
	}

	public void startSetup(String base64PublicKey, OnIabSetupFinishedListener listener) {
		if (base64PublicKey == null || base64PublicKey.isEmpty()) {
			listener.onIabSetupFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No public key for the app.");
			return;
		}
		setUp = true;
		listener.onIabSetupFinished(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
	}

	public List<OwnedPurchase> queryPurchases() {
		if (!setUp) {
			throw new IllegalStateException("IabHelper is not set up.");
		}
		List<OwnedPurchase> result = new ArrayList<OwnedPurchase>();
		synchronized (IabHelper.class) {
			for (OwnedPurchase purchase : owned) {
				if (purchase.packageName.equals(context.getPackageName())) {
					result.add(purchase);
				}
			}
		}
		return result;
	}

	public void launchPurchaseFlow(Activity activity, String sku, String developerPayload, OnIabPurchaseFinishedListener listener) {
		if (!setUp) {
			listener.onIabPurchaseFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IabHelper is not set up.", null);
			return;
		}
		listener.onIabPurchaseFinished(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.", null);
	}

	public int consume(String token) {
		synchronized (IabHelper.class) {
			for (OwnedPurchase purchase : owned) {
				if (setUp && purchase.token.equals(token) && purchase.packageName.equals(context.getPackageName())) {
					owned.remove(purchase);
					return BILLING_RESPONSE_RESULT_OK;
				}
			}
		}
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
