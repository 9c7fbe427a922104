/*
 * Caches a store's SKU list as one JSON string in a SharedPreferences file per store type, and
 * keeps that list's version and save time in an in-memory map. saveSkuList writes the list with
 * the current time and puts the same version and time into memory. After a restart,
 * loadInformation restores those two values into memory, and loadSkuList rebuilds the IAPSku
 * objects. Both maps are static and keyed by the store type, which is also the name of the
 * preferences file.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {

	public static final String TAG = "CacheManager";
	public static final String VERSION = "version";
	public static final String TIMESTAMP = "timestamp";
	public static final String LIST ="list";
	public static final String SKULIST = "skulist";

	/**
	 * One SharedPreferences per store type, shared by every caller, so repeated calls reuse the
	 * same instance.
	 */
	public static final HashMap<String, SharedPreferences> preferences = new HashMap<String, SharedPreferences>();
	
	/**
	 * Returns the cached preferences for storeType, or on first use opens the private preferences
	 * file of that name and caches it.
	 */
	public static SharedPreferences createPreference(Context context, String storeType){
		SharedPreferences pref;
		if(preferences.containsKey(storeType)){
			pref = preferences.get(storeType);
		}else{
			pref = context.getSharedPreferences(storeType, Context.MODE_PRIVATE);
			preferences.put(storeType, pref);
		}
		return pref;
	}
	
	/**
	 * Does nothing when context or skulist is null. Otherwise it stores an object of the form
	 * {version, timestamp, list:[...]}, where each list entry holds the eight SKU string fields,
	 * and replaces any earlier value under the skulist key.
	 */
	public static void saveSkuList(Context context, String storeType, String version, List<IAPSku> skulist) {

		if (context == null || skulist == null) {
			return;
		}
		
		SharedPreferences pref = createPreference(context, storeType);
		
		Date curDate = new Date();
		long curTimestamp = curDate.getTime();
		JSONObject jsonObj = new JSONObject();

		try {
			// The in-memory version info is set before the write below, so getVersion and
			// getTimestamp already reflect this save.
			setVerInfo(storeType, version, curTimestamp);
			
			jsonObj.put(VERSION, version);
			jsonObj.put(TIMESTAMP, curTimestamp);

			JSONArray array = new JSONArray();
			for (IAPSku sku : skulist) {
				JSONObject obj = new JSONObject();
				obj.put("productId", sku.getProductId());
				obj.put("marketId", sku.getMarketId());
				obj.put("amount", sku.getAmount());
				obj.put("currencyCd", sku.getCurrencyCd());
				obj.put("currencySymbol", sku.getCurrencySymbol());
				obj.put("dispAmount", sku.getDispAmount());
				obj.put("dispName", sku.getDispName());
				obj.put("dispNote", sku.getDispNote());

				array.put(obj);
			}
			jsonObj.put(LIST, array);
		} catch (JSONException exception) {
		}

		String saveList = jsonObj.toString();

		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SKULIST, saveList);
		editor.commit();
	}

	/**
	 * Returns null when nothing is stored or the stored text is not valid JSON with a list entry.
	 * Fields missing from an entry become empty strings through optString.
	 */
	public static List<IAPSku> loadSkuList(Context context, String storeType) {
		
		SharedPreferences pref = createPreference(context, storeType);
		String jsonStr = pref.getString(SKULIST, "");
		
		if (jsonStr.length() == 0)
			return null;

		try {

			JSONObject jsonObj = new JSONObject(jsonStr);
			List<IAPSku> list = new ArrayList<IAPSku>();
			JSONArray array = new JSONArray(jsonObj.getString(LIST));
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);

				IAPSku sku = new IAPSku();
				sku.setProductId(obj.optString("productId"));
				sku.setMarketId(obj.optString("marketId"));
				sku.setAmount(obj.optString("amount"));
				sku.setCurrencyCd(obj.optString("currencyCd"));
				sku.setCurrencySymbol(obj.optString("currencySymbol"));
				sku.setDispAmount(obj.optString("dispAmount"));
				sku.setDispName(obj.optString("dispName"));
				sku.setDispNote(obj.optString("dispNote"));

				list.add(sku);
			}

			return list;
		} catch (JSONException exception) {
			return null;
		}
	}

	/**
	 * Rewrites the stored list unchanged under the current time: the stored version is first
	 * loaded into memory so it can be saved back. When nothing is stored, loadSkuList returns null
	 * and saveSkuList returns without writing.
	 */
	public static void updateTimestamp(Context context, String storeType) {
		
		createPreference(context, storeType);
		loadInformation(context, storeType);
		List<IAPSku> skulist = loadSkuList(context, storeType);
		VerInfo info = getVerInfo(storeType);
		
		saveSkuList(context, storeType, info.version, skulist);
	}

	/**
	 * Copies the stored version and timestamp into the in-memory map. Returns false, leaving the
	 * map untouched, when nothing is stored or either key is missing or malformed.
	 */
	public static boolean loadInformation(Context context, String storeType) {
		
		SharedPreferences pref = createPreference(context, storeType);
		String jsonStr = pref.getString(SKULIST, "");

		if (jsonStr.length() == 0)
			return false;

		try {

			JSONObject jsonObj = new JSONObject(jsonStr);

			setVerInfo(storeType, jsonObj.getString(VERSION), jsonObj.getLong(TIMESTAMP));
			return true;
		} catch (JSONException exception) {
			return false;
		}
	}

	/**
	 * True when any non-empty text is stored under the skulist key; its JSON is not checked.
	 */
	public static boolean isSkuList(Context context, String storeType) {
		
		SharedPreferences pref = createPreference(context, storeType);
		String jsonStr = pref.getString(SKULIST, "");

		if (jsonStr.length() == 0)
			return false;

		return true;
	}

	/**
	 * Reads memory only. Before saveSkuList or loadInformation has run for this store type it
	 * returns null, and getTimestamp returns 0.
	 */
	public static String getVersion(String storeType) {
		VerInfo info = getVerInfo(storeType);
		
		return info.version;
	}

	public static long getTimestamp(String storeType) {
		VerInfo info = getVerInfo(storeType);
		
		return info.timestamp;
	}

	/**
	 * Non-static inner class, so every instance needs an enclosing CacheManager, hence the new
	 * CacheManager().new VerInfo() calls.
	 */
	class VerInfo{
		public VerInfo() {
		}
		
		public String version = null;
		public long timestamp = 0;
		public boolean isCached = false;
	}
	
	public static final HashMap<String, VerInfo> verinfos = new HashMap<String, VerInfo>();
	
	/**
	 * Never returns null: when storeType has no entry, a default one (version null, timestamp 0)
	 * is created and stored.
	 */
	private static VerInfo getVerInfo(String storeType)
	{
		VerInfo info = null;
		
		if(verinfos.containsKey(storeType)){
			info = verinfos.get(storeType);
		}else{
			info = (new CacheManager()).new VerInfo();
			verinfos.put(storeType, info);
		}
		
		return info;
	}
	
	/**
	 * Replaces the entry with a new object instead of changing the old one, so a VerInfo obtained
	 * earlier keeps its old values.
	 */
	private static void setVerInfo(String storeType, String version, long timestamp)
	{
		if(verinfos.containsKey(storeType)){
			verinfos.remove(storeType);
		}
		
		VerInfo info = (new CacheManager()).new VerInfo();
		info.version = version;
		info.timestamp = timestamp;
		
		verinfos.put(storeType, info);
	}
}
