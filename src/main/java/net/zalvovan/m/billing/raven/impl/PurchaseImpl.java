/*
 * Holds one purchase and converts it to and from the JSON that Unity receives and sends back. The
 * JSON constructor reads the same keys that getJSONObject writes, so the two round-trip. Purchase
 * data may come back as raw JSON or as Base64 and is stored decoded.
 */
package net.zalvovan.m.billing.raven.impl;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, and its JSON form as Unity gets it and hands it back.
 */
public class PurchaseImpl implements Purchase {
	/**
	 * These keys are shared by both conversions. Note that itemId carries the product id and
	 * marketTID carries the market's transaction id. Renaming a key breaks the round trip.
	 */
	private static final String KEY_TRANSACTIONID = "transactionId";
	private static final String KEY_STORE_TYPE = "storeType";
	private static final String KEY_APPID = "applicationId";
	private static final String KEY_ITEMID = "itemId";
	private static final String KEY_TRANSACTIONID_ONMARKET = "marketTID";
	private static final String KEY_CURRENCY_CODE_ONMARKET = "currencyCodeOnMarket";
	private static final String KEY_AMOUNT_MICROS_ONMARKET = "amountMicrosOnMarket";
	private static final String KEY_PURCHASEDATA = "purchaseData";
	private static final String KEY_SIGNATURE = "signature";
	private static final String KEY_RECEIPT = "receiptData";

	private final long transactionId;
	private final String storeType;
	private final String applicationId;
	private final String productId;
	private final String transactionIdOnMarket;
	private final String currencyCodeOnMarket;
	private final long amountMicrosOnMarket;
	private final String purchaseData;
	private final String signature;
	private final String receipt;

	public PurchaseImpl(long transactionId, String storeType, String applicationId, String productId, String transactionIdOnMarket,
			String currencyCodeOnMarket, long amountMicrosOnMarket, String purchaseData, String signature, String receipt) {
		this.transactionId = transactionId;
		this.storeType = storeType;
		this.applicationId = applicationId;
		this.productId = productId;
		this.transactionIdOnMarket = transactionIdOnMarket;
		this.currencyCodeOnMarket = currencyCodeOnMarket;
		this.amountMicrosOnMarket = amountMicrosOnMarket;
		this.purchaseData = purchaseData;
		this.signature = signature;
		this.receipt = receipt;
	}

	/** Reads the JSON form; purchase data that came Base64-encoded (the remaining-transactions form) is decoded. */
	public PurchaseImpl(JSONObject json) throws JSONException {
		// Only itemId and purchaseData are required, and getString throws JSONException when
		// either is missing. The other fields fall back to 0 or the empty string.
		this(json.optLong(KEY_TRANSACTIONID), json.optString(KEY_STORE_TYPE), json.optString(KEY_APPID), json.getString(KEY_ITEMID),
				json.optString(KEY_TRANSACTIONID_ONMARKET), json.optString(KEY_CURRENCY_CODE_ONMARKET),
				json.optLong(KEY_AMOUNT_MICROS_ONMARKET), decodePurchaseData(json.getString(KEY_PURCHASEDATA)),
				json.optString(KEY_SIGNATURE), json.optString(KEY_RECEIPT));
	}

	private static String decodePurchaseData(String data) throws JSONException {
		// Text that starts with "{" after trimming is treated as JSON and returned untrimmed.
		// Anything else is decoded from Base64 as UTF-8.
		if (data.trim().startsWith("{")) {
			return data;
		}
		try {
			// A Base64 error is turned into a JSONException, so callers handle a single exception
			// type.
			return new String(Base64.decode(data), "UTF-8");
		} catch (Exception e) {
			throw new JSONException("purchaseData is neither JSON nor Base64");
		}
	}

	public static JSONObject getJSONObject(Purchase purchase) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_TRANSACTIONID, purchase.getTransactionId());
		json.put(KEY_STORE_TYPE, purchase.getStoreType());
		json.put(KEY_APPID, purchase.getApplicationId());
		json.put(KEY_ITEMID, purchase.getProductId());
		json.put(KEY_TRANSACTIONID_ONMARKET, purchase.getTransactionIdOnMarket());
		json.put(KEY_CURRENCY_CODE_ONMARKET, purchase.getCurrencyCodeOnMarket());
		json.put(KEY_AMOUNT_MICROS_ONMARKET, purchase.getAmountMicrosOnMarket());
		// Writes the decoded data, so reading it back takes the "{" branch.
		json.put(KEY_PURCHASEDATA, purchase.getPurchaseData());
		json.put(KEY_SIGNATURE, purchase.getSignature());
		json.put(KEY_RECEIPT, purchase.getReceipt());
		return json;
	}

	@Override
	public long getTransactionId() {
		return transactionId;
	}

	@Override
	public String getStoreType() {
		return storeType;
	}

	@Override
	public String getApplicationId() {
		return applicationId;
	}

	@Override
	public String getProductId() {
		return productId;
	}

	@Override
	public String getTransactionIdOnMarket() {
		return transactionIdOnMarket;
	}

	@Override
	public String getCurrencyCodeOnMarket() {
		return currencyCodeOnMarket;
	}

	@Override
	public long getAmountMicrosOnMarket() {
		return amountMicrosOnMarket;
	}

	@Override
	public String getPurchaseData() {
		return purchaseData;
	}

	@Override
	public String getSignature() {
		return signature;
	}

	@Override
	public String getReceipt() {
		return receipt;
	}

	@Override
	public String toJSONString() {
		try {
			return getJSONObject(this).toString();
		} catch (JSONException e) {
			// Returns an empty object instead of throwing.
			return "{}";
		}
	}
}
