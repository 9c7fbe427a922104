/*
 * Answers product list queries with two catalog requests. The first fetches the catalog version.
 * If the local cache holds that version and every requested product, the cache answers. Otherwise
 * a second request fetches the list, which is cached under the new version. Every failure reaches
 * the listener once, with a null list.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.IAPConsts;
import net.zalvovan.m.billing.raven.network.data.SkuData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.Result;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.common.HttpConnector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store's product catalog: asks the catalog server for its version, answers from the cache while the
 * version is unchanged, else fetches the list and caches it.
 */
public class SkuManager {
	private static final String TAG = "SkuManager";

	private final Context context;

	public SkuManager(Context context) {
		// Keeps the application context, so the manager holds no activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * productIds is a comma-separated list, and the same parameters are sent to both URLs.
	 */
	public void querySkuList(final String productIds, final OnSkuListener listener) {
		final SkuEnvironment environment = new SkuEnvironment(context);
		if (environment.isError()) {
			listener.onSkuList(new IAPResult(Result.INVALID_STATE, "Unknown SKU environment"), null);
			return;
		}
		final String storeType = IAP.getStoreType();
		final Map<String, String> params = new HashMap<String, String>();
		params.put(IAPConsts.PARAM_STORE_TYPE, storeType);
		params.put(IAPConsts.PARAM_REQ_LIST, productIds);
		post(environment.getVersionUrl(), params, listener, new Answer() {
			@Override
			public void onAnswer(JSONObject versionAnswer) throws Exception {
				final String version = versionAnswer.getString(IAPConsts.PARAM_RES_VER);
				// The cache is used only when it loads, its version matches the server's, and
				// requested finds every id.
				List<IAPSku> cached = CacheManager.loadInformation(context, storeType) && version.equals(CacheManager.getVersion(storeType))
						? requested(CacheManager.loadSkuList(context, storeType), productIds) : null;
				if (cached != null) {
					IAP.logIAP(TAG, "SKU list from the cache, version " + version);
					// Refreshes the cache's timestamp without changing the stored list.
					CacheManager.updateTimestamp(context, storeType);
					listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), cached);
					return;
				}
				post(environment.getSkuListUrl(), params, listener, new Answer() {
					@Override
					public void onAnswer(JSONObject listAnswer) throws Exception {
						List<IAPSku> list = new ArrayList<IAPSku>();
						JSONArray rows = listAnswer.optJSONArray(IAPConsts.PARAM_RES_DATA);
						for (int i = 0; rows != null && i < rows.length(); i++) {
							SkuData row = new SkuData(rows.getJSONObject(i));
							// The price text is the currency symbol followed by the amount, for
							// example "$" and "1.99" give "$1.99".
							list.add(new IAPSku(row.getProductId(), row.getMarketProductId(), row.getAmount(), row.getCurrencyCd(),
									row.getCurrencySymbol(), row.getCurrencySymbol() + row.getAmount(), row.getDispName(), row.getDispNote()));
						}
						// Caches the full list the server sent under the version from the first
						// answer.
						CacheManager.saveSkuList(context, storeType, version, list);
						listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), list);
					}
				});
			}
		});
	}

	/** The cached products that were asked for, or null when one of them is not in the cache. */
	private static List<IAPSku> requested(List<IAPSku> cached, String productIds) {
		// The result follows the requested order with the first match for each id, for example "a,
		// b" against a cache of [b, a] gives [a, b]. A single missing id or a null cache gives
		// null.
		List<IAPSku> list = new ArrayList<IAPSku>();
		for (String productId : productIds.split(",")) {
			int found = list.size();
			// The loop ends as soon as one match for the id has been added.
			for (int i = 0; cached != null && i < cached.size() && list.size() == found; i++) {
				if (cached.get(i).getProductId().equals(productId.trim())) {
					list.add(cached.get(i));
				}
			}
			if (list.size() == found) {
				return null;
			}
		}
		return list;
	}

	private interface Answer {
		void onAnswer(JSONObject answer) throws Exception;
	}

	/** A form POST to the catalog; an answer with a RESULTCODE other than 0, or none at all, is a failure. */
	private void post(String url, Map<String, String> params, final OnSkuListener listener, final Answer answer) {
		HttpConnector connector = new HttpConnector(url);
		connector.addHeader("Accept", IAPConsts.HEADER_ACCEPT);
		connector.execute(context, params, new HttpConnector.HttpCallback() {
			@Override
			public void onReceive(int errorCode, String data) {
				if (errorCode != 0) {
					listener.onSkuList(new IAPResult(Result.SERVICE, "Catalog server error " + errorCode), null);
					return;
				}
				try {
					JSONObject json = new JSONObject(data);
					if (json.optInt(IAPConsts.PARAM_RES_RESULT, -1) != 0) {
						listener.onSkuList(new IAPResult(Result.SERVICE, json.optString(IAPConsts.PARAM_RES_MSG)), null);
						return;
					}
					answer.onAnswer(json);
				} catch (Exception e) {
					listener.onSkuList(new IAPResult(Result.EXCEPTION_OCCURE, e.toString()), null);
				}
			}
		});
	}
}
