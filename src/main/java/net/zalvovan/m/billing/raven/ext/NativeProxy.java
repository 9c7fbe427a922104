/*
 * Static entry points that Unity can call, each forwarding to one NativeIAP held by a NativeProxy
 * singleton. get() creates the singleton on first use, and checkNativeIAP creates its NativeIAP.
 * Only getVersion, createIAP and skuList call checkNativeIAP. So initialize,
 * getRemainTransactions, both purchase overloads and consumeItems need one of those three to have
 * run first, or nativeIAP is still null.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

public class NativeProxy extends Activity {

	private static final String TAG = "NativeProxy";
	
	// theInstance 생성해서 내부에서 NativeIAP 를 가지고 있어야 함.
	static NativeProxy theInstance = null;
	/**
	 * Stays null until checkNativeIAP first runs, and is then reused by every forwarding method.
	 */
	private NativeIAP nativeIAP = null;
	
	/**
	 * Creates the NativeIAP once and keeps it, so all later calls share that instance.
	 */
	private static void checkNativeIAP()
	{
		NativeProxy instance = NativeProxy.get();
		if(instance != null)
		{
			if(instance.nativeIAP == null)
				instance.nativeIAP = new NativeIAP();
		}
	}
	
	
	public static void pluginTest(String callback)
	{
		System.out.println("called android pluginTest!!! " + callback);
	}
	
	
	public static void getVersion(String objectName, String callback)
	{
		NativeProxy instance = NativeProxy.get();
		
		checkNativeIAP();
		
		System.out.println("called android getVersion!!! " + objectName + " , " + callback);
		// get() has already created the singleton above, so only nativeIAP needs the check.
		instance.nativeIAP.getVersion(objectName, callback);
	}

	public static void createIAP(String storeType, boolean debuggable, String objectName, String callback)
	{
		NativeProxy instance = NativeProxy.get();
		
		checkNativeIAP();
		
		instance.nativeIAP.createIAP(storeType, debuggable, objectName, callback);
	}

	public static void initialize(Activity activity, String applicationId, String objectName, String callback) 
	{
		NativeProxy instance = NativeProxy.get();
		
		// Calls nativeIAP without checkNativeIAP, so an earlier getVersion, createIAP or skuList
		// call must have created it.
		instance.nativeIAP.initialize(activity, applicationId, objectName, callback);
	}
	
	public static void getRemainTransactions(Activity activity ,String objectName, String callback)
	{
		NativeProxy instance = NativeProxy.get();
		
		instance.nativeIAP.getRemainTransactions(activity, objectName, callback);
	}	
	
	public static void purchase(Activity activity, long transactionId, String itemId, String objectName, String callback)
	{
		NativeProxy instance = NativeProxy.get();
		
		instance.nativeIAP.purchase(activity, transactionId, itemId, objectName, callback);
	}

	public static void purchase(Activity activity, String itemInfo, long transactionId, String objectName, String callback)
	{
		NativeProxy instance = NativeProxy.get();
		
		instance.nativeIAP.purchase(activity, itemInfo, transactionId, objectName, callback);
	}
	
	public static void consumeItems(Activity activity, String purchasesList, String objectName, String callback)
	{
		NativeProxy instance = NativeProxy.get();
		
		instance.nativeIAP.consumeItems(activity, purchasesList, objectName, callback);
	}
	
	public static void skuList(Activity activity, String skuInfo, String objectName, String callback)
	{
		NativeProxy instance = NativeProxy.get();
		
		checkNativeIAP();
		
		instance.nativeIAP.skuList(activity, skuInfo, objectName, callback);
	}

	// /////////////// PRIVATE ///////////////////////////////////////////////
	// get Instance
	private static NativeProxy get()
	{
		// Creates the singleton with new on first call, outside any Activity lifecycle; later
		// calls return the same object.
		if(theInstance == null)
			theInstance = new NativeProxy();
		return theInstance;
	}
}
