/*
 * Bridges calls from Unity to the IAP billing library. Each public method forwards its arguments
 * to the matching static IAP call and reports the outcome back as a JSON string, which
 * UnityPlayer.UnitySendMessage delivers to the named Unity object and method. getVersion and
 * createIAP reply at once, while the other methods build a listener that IAP invokes later and
 * that sends the reply then. Every reply carries "code" and "msg"; lists go under "purchases" or
 * "skulist", and a single purchase goes under "purchase". Exceptions outside the small JSON blocks
 * are printed and swallowed, so such a failure means Unity gets no callback at all.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NativeProxy creates instances with new rather than starting them as an Activity, so no Activity
 * lifecycle runs here; the activity that reaches IAP is always the one passed in as an argument.
 */
public class NativeIAP extends Activity {

	/**
	 * Tag passed to IAP.logIAP for every outgoing message and list dump.
	 */
	private static final String TAG = "NativeIAP";
		
	
	// send message key	
	private static final String RES_CODE = "code";
	private static final String RES_MSG = "msg";
	/**
	 * RES_CODE and RES_MSG go into every reply, RES_VER only into getVersion's, RES_SKULIST only
	 * into skuList's, and RES_PURCHASE and RES_PURCHASES only into the purchase and
	 * getRemainTransactions replies.
	 */
	private static final String RES_VER = "version";
	private static final String RES_SKULIST = "skulist";
	private static final String RES_PURCHASE = "purchase";
	
	private static final String RES_PURCHASES = "purchases";
	/**
	 * Field names for each purchase object built in getRemainTransactions; consumeItems parses
	 * incoming objects through PurchaseImpl instead, so these keys are not read back in this
	 * class.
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
	
	// SKU Source
	private static final String KEY_SKU_SOURCE = "source";
	
	
	/*
	 * Sends IAP.getVersion() to the Unity callback.
	 */
	public void getVersion(String objectName, String callback)
	{
		try {
			
			JSONObject data = new JSONObject();
			
			// Starts from RESPONSE_OK and has no failure code, so only an exception from
			// IAP.getVersion or the send can stop the reply.
			int _code = IAPResponse.RESPONSE_OK.getResponse();
			String _msg = IAPResponse.RESPONSE_OK.getMessage();
			String _version = IAP.getVersion();
			
			// A JSONException here is only printed, and the message still goes out with whatever
			// keys were already added.
			try {
				data.put(RES_CODE, _code);
				data.put(RES_MSG, _msg);
				data.put(RES_VER, _version);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			IAP.logIAP(TAG, "Android sendmessage : " + data.toString());
			
			// UnitySendMessage takes a GameObject name, a method name and one string, so the JSON
			// reply is passed as text.
			UnityPlayer.UnitySendMessage(objectName, callback, data.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------
	
	
	/*
	 * IAP.createIAP(StoreType type, boolean debuggable)
	 */
	public void createIAP(String storeType, boolean debuggable, String objectName, String callback)
	{
		try {
			
			JSONObject data = new JSONObject();
			
			int _code = IAPResponse.RESPONSE_OK.getResponse();
			String _msg = IAPResponse.RESPONSE_OK.getMessage();
			
			// The store name from Unity is mapped to a StoreType; if IAP.createIAP returns false
			// the reply becomes INITIALIZE_FAIL's code and message instead of RESPONSE_OK's.
			StoreType myStoreType = StoreType.getType(storeType);
			boolean ok = IAP.createIAP(myStoreType, debuggable);
			if(!ok)
			{
				_code = IAPResponse.INITIALIZE_FAIL.getResponse();
				_msg = IAPResponse.INITIALIZE_FAIL.getMessage();
			}
			
			try {
				
				data.put(RES_CODE, _code);
				data.put(RES_MSG, _msg);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			IAP.logIAP(TAG, "Android sendmessage : " + data.toString());
			
			UnityPlayer.UnitySendMessage(objectName, callback, data.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------	
	
	
	
	/*
	 * IAP.initialize(Activity activity, String applicationId, OnInitializeListener listener) 
	 */
	public void initialize(Activity activity, String applicationId, String objectName, String callback)
	{
		try {
			
			// objectName and callback are captured by the listener and used only when IAP reports
			// the result, so this method returns before Unity hears anything.
			OnInitializeListener listener = new OnInitializeListener() {
				
				@Override
				public void onInitialize(IAPResult iapResult) {

					JSONObject data = new JSONObject();
	
					
					int _code = iapResult.getResponse();
					String _msg = iapResult.getMessage();

					
					try {
						
						data.put(RES_CODE, _code);
						data.put(RES_MSG, _msg);
						

					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
					IAP.logIAP(TAG, "Android sendmessage : " + data.toString());
					
					UnityPlayer.UnitySendMessage(objectName, callback, data.toString());
		
				}
			};
			
			// If this call throws, the listener never runs and Unity receives no reply.
			IAP.initialize(activity, applicationId, listener);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------	
	
	
	
	/*
	 * IAP.getRemainTransactions(Activity activity, OnGetRemainTransactionsListener listener)
	 */
	public void getRemainTransactions(Activity activity, String objectName, String callback)
	{
		try {
			
			OnGetRemainTransactionsListener listener = new OnGetRemainTransactionsListener() {
				
				@Override
				public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> purchases) {

					JSONObject data = new JSONObject();
					JSONArray vData = new JSONArray();
					
					int _code = iapResult.getResponse();
					String _msg = iapResult.getMessage();

					// Purchases are serialised only when the result is a success; a null list
					// gives an empty array, and null entries are skipped.
					if(iapResult.isSuccess())
					{
						if(purchases != null)
						{
							for(int i = 0; i < purchases.size(); i++)
							{
								Purchase purchase = purchases.get(i);
								if(purchase != null)
								{
									// Each purchase is built in its own try, so an exception on
									// one, such as a null purchase data string, drops only that
									// entry and the loop goes on.
									try {
										
										JSONObject obj = new JSONObject();
										
										obj.put(KEY_TRANSACTIONID, purchase.getTransactionId());
										obj.put(KEY_STORE_TYPE, purchase.getStoreType());
										obj.put(KEY_APPID, purchase.getApplicationId());
										obj.put(KEY_ITEMID, purchase.getProductId());
										obj.put(KEY_TRANSACTIONID_ONMARKET, purchase.getTransactionIdOnMarket());
										obj.put(KEY_CURRENCY_CODE_ONMARKET, purchase.getCurrencyCodeOnMarket());
										obj.put(KEY_AMOUNT_MICROS_ONMARKET, purchase.getAmountMicrosOnMarket());
										// Purchase data is sent Base64-encoded from its
										// default-charset bytes, so Unity has to decode it; the
										// other fields go through as returned.
										obj.put(KEY_PURCHASEDATA, Base64.encode(purchase.getPurchaseData().getBytes()));
										obj.put(KEY_SIGNATURE, purchase.getSignature());
										obj.put(KEY_RECEIPT, purchase.getReceipt());
										
										vData.put(obj);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
								}
							}	
							
						}
					}					


					
					try {
						
						data.put(RES_CODE, _code);
						data.put(RES_MSG, _msg);
						
						IAP.logIAP(TAG, "getRemainTransactions : " + vData.toString());
						
						// vData is never null, so putOpt always adds the key: a failed call still
						// replies with "purchases" as an empty array next to its code and message.
						data.putOpt(RES_PURCHASES, vData);
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					IAP.logIAP(TAG, "Android sendmessage : " + data.toString());
					
					UnityPlayer.UnitySendMessage(objectName, callback, data.toString());
				}
			};
			
			IAP.getRemainTransactions(activity, listener);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------


	
	/*
	 * IAP.purchase(Activity activity, long transactionId, String itemId, OnPurchaseListener listener)
	 */
	public void purchase(Activity activity, long transactionId, String itemId, String objectName, String callback)
	{
		try {
			
			// The reply is code and message, plus the purchase when the call succeeds.
			OnPurchaseListener listener = new OnPurchaseListener() {
				
				@Override
				public void onPurchase(IAPResult iapResult, Purchase data) {
					
					JSONObject result = new JSONObject();
					
					int _code = iapResult.getResponse();
					String _msg = iapResult.getMessage();

					try {
						result.put(RES_CODE, _code);
						result.put(RES_MSG, _msg);
						
						// The purchase is added only on success with a non-null Purchase, and is
						// stored as a JSON string inside the reply, so Unity parses it a second
						// time.
						if(iapResult.isSuccess())
						{
							if(data != null)
							{
								IAP.logIAP(TAG, "purchase : " + data.toJSONString());
								result.put(RES_PURCHASE, PurchaseImpl.getJSONObject(data).toString());
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					IAP.logIAP(TAG, "Android sendmessage : " + result.toString());
					
					UnityPlayer.UnitySendMessage(objectName, callback, result.toString());
				}

			};
			
			// The caller's transactionId and itemId go to IAP unchanged; the outcome comes back
			// only through the listener.
			IAP.purchase(activity, transactionId, itemId, listener);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------
	
	
	
	/*
	 * IAP.purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener)
	 */
	public void purchase(Activity activity, String itemInfo, long transactionId, String objectName, String callback)
	{
		try {
			
			// Builds the same reply as the other purchase overload; only the IAP.purchase
			// arguments differ, with itemInfo given as a string ahead of transactionId.
			OnPurchaseListener listener = new OnPurchaseListener() {
				
				@Override
				public void onPurchase(IAPResult iapResult, Purchase data) {
					
					JSONObject result = new JSONObject();
					
					int _code = iapResult.getResponse();
					String _msg = iapResult.getMessage();

					try {
						result.put(RES_CODE, _code);
						result.put(RES_MSG, _msg);
						
						if(iapResult.isSuccess())
						{
							if(data != null)
							{
								IAP.logIAP(TAG, "purchase : " + data.toJSONString());
								result.put(RES_PURCHASE, PurchaseImpl.getJSONObject(data).toString());
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					IAP.logIAP(TAG, "Android sendmessage : " + result.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, result.toString());
				}

			};
			
			IAP.purchase(activity, itemInfo, transactionId, listener);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------

	

	/*
	 * IAP.consumeItems(Activity activity, List<Purchase> purchases, OnConsumeItemsListener listener)
	 */
	public void consumeItems(Activity activity, String purchasesList, String objectName, String callback)
	{
		try {
			
			// The consume reply carries only the overall code and message, with no result for each
			// purchase.
			OnConsumeItemsListener listener = new OnConsumeItemsListener() {
				
				@Override
				public void onConsumeItems(IAPResult iapResult) {
					
					JSONObject data = new JSONObject();
					
					int _code = iapResult.getResponse();
					String _msg = iapResult.getMessage();
					
					
					try {
						data.put(RES_CODE, _code);
						data.put(RES_MSG, _msg);
					} catch (Exception e) {
						e.printStackTrace();
					}

					IAP.logIAP(TAG, "Android sendmessage : " + data.toString());
					
					UnityPlayer.UnitySendMessage(objectName, callback, data.toString());	
					
				}
			};
			
			// parsing
			
			JSONArray vArray = new JSONArray(purchasesList);
			
			// purchasesList must be a JSON array of objects that PurchaseImpl's constructor
			// accepts; a parse error throws into the outer catch before IAP.consumeItems runs, so
			// nothing is consumed and no reply is sent, while "[]" passes an empty list on.
			List<Purchase> purchases = new ArrayList<Purchase>();
			for(int i = 0; i < vArray.length(); i++)
			{
				Purchase purchase = new PurchaseImpl(vArray.getJSONObject(i));
				
				purchases.add(purchase);
			}
			
			// All parsed purchases go to IAP in one call and share one callback.
			IAP.consumeItems(activity, purchases, listener);
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------
	

	// IAP.skuList(Activity activity, String skuInfo, OnSkuListener listener)
	public void skuList(Activity activity, String skuInfo, String objectName, String callback)
	{
		try {
			
			
			OnSkuListener listener = new OnSkuListener()
	    	{
	   			@Override
	    		public void onSkuList(IAPResult iapResult, List<IAPSku> skuList)
	   			{
	   				JSONObject data = new JSONObject();
					JSONArray vData = new JSONArray();
					
					int _code = iapResult.getResponse();
					String _msg = iapResult.getMessage();
					

					
					// As in getRemainTransactions, SKUs are serialised only on success, null
					// entries are skipped, and "skulist" is always present, holding an empty array
					// on failure.
					if(iapResult.isSuccess())
					{
						if(skuList != null)
						{
							for(int i = 0; i < skuList.size(); i++)
							{
								IAPSku sku = skuList.get(i);
								if(sku != null)
								{
									// A failure while building one SKU object drops only that SKU.
									try {
										
										JSONObject obj = new JSONObject();
										
										// These field names are literals rather than class
										// constants, and the Unity side reads them exactly as
										// written.
										obj.put("productId", sku.getProductId());
										obj.put("marketId", sku.getMarketId());
										obj.put("amount", sku.getAmount());
										obj.put("currencyCd", sku.getCurrencyCd());
										obj.put("currencySymbol", sku.getCurrencySymbol());
										obj.put("dispAmount", sku.getDispAmount());
										obj.put("dispName", sku.getDispName());
										obj.put("dispNote", sku.getDispNote());
										
										vData.put(obj);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}					
					}

					try {
						
						data.put(RES_CODE, _code);
						data.put(RES_MSG, _msg);
						
						IAP.logIAP(TAG, "skuList : " + vData.toString());
						data.putOpt(RES_SKULIST, vData);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					IAP.logIAP(TAG, "Android sendmessage : " + data.toString());
					
					UnityPlayer.UnitySendMessage(objectName, callback, data.toString());
	   				
		   		}
			};
			
			// If this call throws, the listener never runs and Unity receives no reply.
			IAP.skuList(activity, skuInfo, listener);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------	
		

}
