/*
 * Holds one product entry of a store response, copied once from a JSON object in the constructor
 * and exposed through getters only. Each field is filled from its IAPConsts PARAM_RES_* key when
 * that key is present. An absent key leaves the default: 0 for the row count and the empty string
 * for every other field.
 */
package net.zalvovan.m.billing.raven.network.data;

import net.zalvovan.m.billing.raven.network.IAPConsts;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuData {
	/**
	 * Set from TOTALROWS; stays 0 when the key is missing.
	 */
	private int rowCount = 0;
	
	private String productId = "";
	private String marketProductId = "";
	private String bindingProdcutId = "";
	private String storeCd = "";
	private String langCd = "";
	private String appno = "";
	private String amount = "";
	private String currencyCd = "";
	private String currencySymbol = "";
	private String pointCd = "";
	private String point = "";
	private String dispName = "";
	private String dispNote = "";
	
	/**
	 * Every field is guarded by has(), so a partial object yields a partly empty record instead of
	 * failing. Example: {"AMT":"1100","TOTALROWS":"2"} gives amount "1100", a row count of 2
	 * because optInt coerces the numeric string, and empty strings elsewhere.
	 */
	public SkuData(JSONObject jsonObj) throws JSONException {
		// A TOTALROWS that is present but not numeric gives 0, the optInt fallback.
		if(jsonObj.has(IAPConsts.PARAM_RES_TOT_LOWS)) rowCount = jsonObj.optInt(IAPConsts.PARAM_RES_TOT_LOWS);
		if(jsonObj.has(IAPConsts.PARAM_RES_PRODUCT_NO)) productId = jsonObj.optString(IAPConsts.PARAM_RES_PRODUCT_NO);
		if(jsonObj.has(IAPConsts.PARAM_RES_MARKET_PRODUCT_NO)) marketProductId = jsonObj.optString(IAPConsts.PARAM_RES_MARKET_PRODUCT_NO);
		// The display name and note come from PRODUCT_NAME and PRODUCT_NOTE, not from any dispName
		// key.
		if(jsonObj.has(IAPConsts.PARAM_RES_PRODUCT_NAME)) dispName = jsonObj.optString(IAPConsts.PARAM_RES_PRODUCT_NAME);
		if(jsonObj.has(IAPConsts.PARAM_RES_PRODUCT_NOTE)) dispNote = jsonObj.optString(IAPConsts.PARAM_RES_PRODUCT_NOTE);
		if(jsonObj.has(IAPConsts.PARAM_RES_POINT_UNIT_CD)) pointCd = jsonObj.optString(IAPConsts.PARAM_RES_POINT_UNIT_CD);
		if(jsonObj.has(IAPConsts.PARAM_RES_POINT)) point = jsonObj.optString(IAPConsts.PARAM_RES_POINT);
		if(jsonObj.has(IAPConsts.PARAM_RES_AMT)) amount = jsonObj.optString(IAPConsts.PARAM_RES_AMT);
		if(jsonObj.has(IAPConsts.PARAM_RES_CURNCY_UNIT_CD)) currencyCd = jsonObj.optString(IAPConsts.PARAM_RES_CURNCY_UNIT_CD);
		if(jsonObj.has(IAPConsts.PARAM_RES_CURNCY_SYMB)) currencySymbol = jsonObj.optString(IAPConsts.PARAM_RES_CURNCY_SYMB);
		if(jsonObj.has(IAPConsts.PARAM_RES_APP_NO)) appno = jsonObj.optString(IAPConsts.PARAM_RES_APP_NO);
		if(jsonObj.has(IAPConsts.PARAM_RES_BINDING_PRODUCT_NO)) bindingProdcutId = jsonObj.optString(IAPConsts.PARAM_RES_BINDING_PRODUCT_NO);
		if(jsonObj.has(IAPConsts.PARAM_RES_STORE_CD)) storeCd = jsonObj.optString(IAPConsts.PARAM_RES_STORE_CD);
		if(jsonObj.has(IAPConsts.PARAM_RES_LANG_CD)) langCd = jsonObj.optString(IAPConsts.PARAM_RES_LANG_CD);
		
	}
	
	public int getTotRow(){
		return rowCount;
	}
	
	public String getProductId(){
		return productId;
	}
	
	public String getMarketProductId(){
		return marketProductId;
	}
	
	public String getAmount(){
		return amount;
	}
	
	public String getPoint(){
		return point;
	}
	
	public String getPointCd(){
		return pointCd;
	}
	
	public String getCurrencyCd(){
		return currencyCd;
	}
	
	public String getCurrencySymbol(){
		return currencySymbol;
	}
	
	public String getDispName(){
		return dispName;
	}
	
	public String getDispNote(){
		return dispNote;
	}
	
	public String getAppno(){
		return appno;
	}
	
	public String getBindingProdcutId(){
		return bindingProdcutId;
	}
	
	public String getStoreCd(){
		return storeCd;
	}
	
	public String getLangCd(){
		return langCd;
	}
}
