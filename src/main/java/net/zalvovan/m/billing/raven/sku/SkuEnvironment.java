/*
 * Picks the catalog host from an application meta-data value when constructed and derives the
 * version-check and list URLs from it; the getters then return those URLs.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import net.zalvovan.m.billing.raven.helper.DeviceInfo;
import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;

/**
 * Builds the SKU version-check and list URLs from the "net.zalvovan.m.billing.raven.sku.env"
 * meta-data value.
 */
public class SkuEnvironment {
	private static final String TAG = "SkuManager";
	private static final String SKU_VER_URL = "/product/product_update_check";
	private static final String SKU_URL = "/product/product_list_select";

	private static final String SKU_HOST_DEV = "https://catalog-dev.example";
	private static final String SKU_HOST_REL = "https://catalog.example";
	private static final String SKU_HOST_AKA = "https://catalog-aka.example";

	/**
	 * These fields are static, so each new instance overwrites the URLs and error flag seen
	 * through every earlier instance.
	 */
	private static Context mContext = null;
	private static String mSkuURL = null;
	private static String mSkuVerURL = null;
	private static boolean isError = false;
	
	/**
	 * Resolves the SKU host from the application's meta-data.
	 * @param context application context
	 */
	public SkuEnvironment(Context context) {
		mContext = context;
				
		setHostInfo(getConfiguration(context));
	}
	
	public boolean isError() {
		return isError;
	}

	public String getVersionUrl() {
		return mSkuVerURL;
	}

	public String getSkuListUrl() {
		return mSkuURL;
	}
	
	/**
	 * Returns the meta-data value in lower case, or null when it is absent.
	 */
	private String getConfiguration(Context context) {
    	String env = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.sku.env");
		if(env != null) {
			env = env.toLowerCase();
		}
		return env;
    }
	
	private void setHostInfo(String env) {
		String hostname = SKU_HOST_AKA;
		
		if(env != null) {
			if((env.toLowerCase().equalsIgnoreCase("dev")) || (env.toLowerCase().equalsIgnoreCase("cpdev"))) {
				hostname = SKU_HOST_DEV;
			} else if(env.equalsIgnoreCase("real")) {
				hostname = SKU_HOST_REL;
			} else if(env.startsWith("http://") || env.startsWith("https://")) {
				// A base URL is the host itself.
				hostname = env;
			} else if(env.equalsIgnoreCase("aka")) {
				DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(mContext);
				String deviceCountry = deviceInfo.getDeviceContry();
				if (deviceCountry.equalsIgnoreCase("KR")){
					hostname = SKU_HOST_REL;
				}
			} else {
				isError = true;
			}
		}
		
		if(!isError()) {
			// For example, env "real" gives the release host followed by
			// /product/product_update_check.
			mSkuVerURL = hostname + SKU_VER_URL;
			mSkuURL = hostname + SKU_URL;
			IAP.logIAP(TAG, "SKU Environment : " + hostname);
		}
	}
}
