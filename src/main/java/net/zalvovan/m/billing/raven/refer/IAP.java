/*
 * Static front end for in-app billing that routes every call to one shared IAP object. createIAP
 * selects the store implementation for a StoreType, caches it in iapFactory, and records the type
 * and the debug flag. The request methods then save the caller's listener and forward to that
 * implementation, and the static onX methods hand results back to the listener saved by the
 * matching request. createIAP must succeed before any request, and a request must come before its
 * callback, because the implementation or the listener is otherwise null. Debug logging goes both
 * to the platform log and to an in-memory buffer that getLog returns.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.factory.IAPFactory;
import net.zalvovan.m.billing.raven.impl.google.googleplay.IabHelper;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.sku.SkuManager;

public class IAP {
	private static final String VERSION = "3.0.0_r1";
	public static String getVersion() { return IAP.VERSION; }
	
	private IIAP iap = null;
	private SkuManager sku = null;
	private StoreType type = null;
	
	private OnInitializeListener initializeListener = null;
	private OnPurchaseListener purchaseListener = null;
	private OnGetRemainTransactionsListener getRemainTransactionListener = null;
	private OnConsumeItemsListener consumeListener = null;
	private OnSkuListener skuListener = null;
	
	private IabHelper iabHelper;
	
	private static boolean isDebuggable = false;
	/**
	 * Accumulates one line per logIAP call while debugging is on; getLog returns the whole text.
	 */
	private static StringBuffer logString = new StringBuffer();
	public static String getVersion(StoreType type) { return type.getVersion(); }
	
	static IAP theInstance;
	/**
	 * Each thread caches the shared instance here after its first get, so later calls skip the
	 * lock; every thread still receives the same object.
	 */
	static final ThreadLocal<IAP> perThreadInstance = new ThreadLocal<IAP>();
	static final Object lock = new Object();
	
	public static void logIAP(String tag, String message)
    {
		// The flag comes from the latest createIAP call that got past the type lookup, so nothing
		// is logged before such a call.
		if (isDebuggable) {
			Log.i(tag, message);
			logString.append("[" + tag + "] " + message);
			logString.append("\n");
		}
    }
	
	public static String getLog()
	{
		return logString.toString();
	}
	
	/**
	 * Holds at most one implementation per StoreType, reused by every later createIAP for that
	 * type.
	 */
	public static final HashMap<StoreType, IIAP> iapFactory = new HashMap<StoreType, IIAP>();
	
	// 로그 출력 여부를 반환한다.
	public static boolean getDebuggable() { return isDebuggable; }
	
	public static boolean createIAP(StoreType t, boolean is_debug)
	{
		// The debug flag and, below, the type are set even when the factory then returns null and
		// the call reports false.
		isDebuggable = is_debug;
		IAP things = get();
		if ( things == null ) { return false; }
		things.type = t;
		things.iap = getFactory(t);
		if ( things.iap == null ) { return false; }
		return true;
	}
	
	public static boolean createIAP(String type, boolean is_debug)
	{
		// A null lookup result returns false without touching the debug flag or the current store.
		StoreType t = StoreType.getType(type);

		if( t == null ){
			return false;
		}else{
			return IAP.createIAP(t, is_debug);
		}
	}
	
	public static String getStoreType()
	{
		IAP temp = get();
		if ( temp.iap == null ) { return null; }
		return temp.type.getType();
	}
	
	public static void initialize(final Context context, final String storeKey, OnInitializeListener listener) {
		IAP temp = get();
		temp.initializeListener = listener;
		
		// Only GooglePlay gets the shared IabHelper, built here from this context before the store
		// initializes; later getHelper() calls return that helper.
		if (temp.type.equals(StoreType.GooglePlay))
			getHelper(context);
		
		temp.iap.initialize(context, storeKey, listener);
	}
	
	public static void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
		IAP temp = get();
		temp.getRemainTransactionListener = listener;
		
		temp.iap.getRemainTransactions(context, listener);
	}
	
	/**
	 * Takes the older argument order, with transactionId first; both overloads store the listener
	 * and forward to the IIAP method of the same shape.
	 */
	@Deprecated
	public static void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener listener) {
		IAP temp = get();
		temp.purchaseListener = listener;
		
		temp.iap.purchase(activity, transactionId, productId, listener);
	}
	
	public static void purchase(Activity activity,String productId, long transactionId, OnPurchaseListener listener) {
		IAP temp = get();
		temp.purchaseListener = listener;

		temp.iap.purchase(activity,productId, transactionId, listener);
	}
	
	public static void consumeItems(Context context, List<Purchase> itemList, OnConsumeItemsListener listener) {
        IAP temp = get();
        temp.consumeListener = listener;

        temp.iap.consumeItems(context, itemList, listener);
    }
	
	public static void skuList(Context context, String productIds, OnSkuListener listener) {
		IAP temp = get();
		temp.skuListener = listener;
		
		// The SkuManager is built once from the first caller's context and reused for every later
		// query.
		if (temp.sku == null)
			temp.sku = new SkuManager(context);
		
		temp.sku.querySkuList(productIds, listener);
	}
	
	public static void onInitialize(IAPResult result) {
		IAP temp = get();
		// Uses the listener from the latest initialize call, which is null if initialize never
		// ran.
		temp.initializeListener.onInitialize(result);
	}
	
	public static void onPurchase(IAPResult result, Purchase item) {
		IAP temp = get();
		temp.purchaseListener.onPurchase(result, item);
	}
	
	public static void onGetRemainTransactions(IAPResult result, List<Purchase> remainItems) {
		IAP temp = get();
		temp.getRemainTransactionListener.onGetRemainTransactions(result, remainItems);
	}
	
	public static void onConsumeItems(IAPResult result) {
		IAP temp = get();
		temp.consumeListener.onConsumeItems(result);
	}

	public static void onSkuList(IAPResult result, List<IAPSku> skulist) {
		IAP temp = get();
		temp.skuListener.onSkuList(result, skulist);
	}
	
	/**
	 * Returns null until getHelper(Context) or a GooglePlay initialize has created the helper.
	 */
	public static IabHelper getHelper() {
		IAP temp = get();
		return temp.iabHelper;
	}
	
	public static IabHelper getHelper(final Context context) {
		IAP temp = get();
		if (temp.iabHelper == null)
			temp.iabHelper = new IabHelper(context);
		
		return temp.iabHelper;
	}
	
	private static IIAP getFactory(StoreType type)
	{
		IIAP iap;
		
		// A null result from IAPFactory.create is cached as well, so later lookups of that type
		// return null without calling the factory again.
		if( iapFactory.containsKey(type) ){
			iap = iapFactory.get(type);
		}
		else{
			iap = IAPFactory.create(type);
			iapFactory.put(type, iap);
		}
		
		return iap;
	}

	private static IAP get() {
		IAP things = perThreadInstance.get();
		if ( things != null )
			return things;
		
		synchronized( lock )
		{
			// Creating the instance lazily under the lock keeps two threads from each making their
			// own.
			if ( theInstance == null )
			{
				theInstance = new IAP();
			}
			things = theInstance;
		}
		perThreadInstance.set( things );
		
		return things;
	}
}
