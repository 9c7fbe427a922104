/*
 * String constants naming the request parameters, JSON keys and HTTP header values used in billing
 * traffic. The upper-case PARAM_RES_* keys are the field names SkuData looks up when it turns a
 * store response object into a product record, so changing one of their values changes which JSON
 * field is read. A constant's name and its value do not always match, as with
 * PARAM_RECEIVER_ACCOUNTSEQ, whose key is targetAccountSeq, or PARAM_RSCODE, whose key is resCode.
 */
package net.zalvovan.m.billing.raven.network;

public class IAPConsts {
	// +-----------------------+
	// |   Request Parameter   |
	// +-----------------------+
	public static final String PARAM_APPLICATION_KEY			= "applicationKey";
	public static final String PARAM_APPLICATION_ID				= "applicationId";
	public static final String PARAM_STORE_TYPE					= "storeType";
	public static final String PARAM_PRODUCT_ID					= "productId";
	public static final String PARAM_MARKET_ID					= "marketId";
	public static final String PARAM_MARKET_ITEMID				= "marketItemId";
	public static final String PARAM_ACCOUNTSEQ					= "accountSeq";
	public static final String PARAM_AMOUNT						= "amount";
	public static final String PARAM_CURRENCY_CD				= "currencyCd";
	public static final String PARAM_CURRENCY_SMB				= "currencySymbol";
	public static final String PARAM_NOTIFY_URL					= "notifyUrl";
	public static final String PARAM_APPLICATION_NAME			= "applicationName";
	public static final String PARAM_DISP_NAME					= "dispName";
	public static final String PARAM_DISP_NOTE					= "dispNote";
	public static final String PARAM_DISP_AMOUNT				= "dispAmount";
	public static final String PARAM_BILL_VERIFY_RESULT			= "billVerifyResult";
	public static final String PARAM_BILLING_ACCOUNT			= "billingAccount";
	public static final String PARAM_SIGNATURE					= "signature";
	public static final String PARAM_SIGNED_DATA				= "signedData";
	public static final String PARAM_NONCE						= "nonce";
	public static final String PARAM_TOKEN						= "token";
	public static final String PARAM_USER_PHONE_NUMBER			= "userPhoneNumber";
	public static final String PARAM_RECEIVER_ACCOUNTSEQ		= "targetAccountSeq";
	
	// 플랫폼
	public static final String PARAM_TRANSACTIONID				= "transactionId";
	public static final String PARAM_RSCODE						= "resCode";
	public static final String PARAM_ISPRESENT					= "isPresent";
	public static final String PARAM_RATE						= "rate";
	public static final String PARAM_ERROR_CODE					= "errorCode";
	
	/**
	 * Plural key for a list of transaction ids, kept apart from the single-id key transactionId
	 * above.
	 */
	public static final String PARAM_TRAMSACTIONIDS				= "transactionIds";

	public static final String PARAM_RESULT						= "result";
	public static final String PARAM_SUCCESS					= "success";
	
	
	// +----------------------------+
	// |   Google Play Request key  |
	// +----------------------------+
	public static final String PARAM_PURCHASES					= "purchases";
	public static final String PARAM_PURCHASE_DATA				= "purchaseData";
	
	// +--------------------------------------+
	// |   Ruquest Content 파라미터 (TSTORE)  |
	// +--------------------------------------+
	public static final String HEADER_CONTENT_TYPE				= "application/x-www-form-urlencoded";
	/**
	 * These two values are HTTP header contents, not keys: a form-urlencoded body type and an
	 * Accept value that takes any media type.
	 */
	public static final String HEADER_ACCEPT					= "*/*";
	
	public static final String PARAM_REQ_LIST					= "param";
	public static final String PARAM_REQ_GAME_CD				= "gameCode";
	// 결제용 Content Json Key.
	public static final String PURCHASE_CONTENT_KEY				= "purchaseReq";
	/**
	 * Plural counterpart of purchaseReq, the content key for a request that carries several
	 * purchases.
	 */
	public static final String PURCHASES_CONTENT_KEY			= "purchasesReq";
	
	// +---------------------------------------------+
	// |   Response Contents 속성 (TSTORE)           |
	// +---------------------------------------------+
	public static final String PARAM_RESULTS					= "results";
	/**
	 * From here on the keys are upper-case response field names; SkuData reads most of them, each
	 * only when the key is present in the object.
	 */
	public static final String PARAM_RES_RESULT					= "RESULTCODE";
	public static final String PARAM_RES_MSG					= "RESULTMESSAGE";
	public static final String PARAM_RES_APP_NO					= "APP_NO";
	/**
	 * SkuData stores this value as productId, while STORE_PRODUCT_NO becomes its marketProductId.
	 */
	public static final String PARAM_RES_PRODUCT_NO				= "CP_SUPPLY_BINDING_PRODUCT_NO";
	public static final String PARAM_RES_MARKET_PRODUCT_NO		= "STORE_PRODUCT_NO";
	public static final String PARAM_RES_PRODUCT_NAME			= "PRODUCT_NAME";
	public static final String PARAM_RES_PRODUCT_NOTE			= "PRODUCT_NOTE";
	public static final String PARAM_RES_DATA					= "DATA";
	public static final String PARAM_RES_POINT					= "POINT";
	public static final String PARAM_RES_POINT_UNIT_CD			= "POINT_UNIT_CD";
	/**
	 * SkuData keeps the amount as the raw string and never parses it as a number.
	 */
	public static final String PARAM_RES_AMT					= "AMT";
	public static final String PARAM_RES_CURNCY_UNIT_CD			= "CURRENCY_UNIT_CD";
	public static final String PARAM_RES_CURNCY_SYMB			= "CURRENCY_SYMBOL_CVALUE";
	public static final String PARAM_RES_VER					= "LASTUPDATE";
	/**
	 * The only key SkuData reads as an integer, through optInt, into its row count.
	 */
	public static final String PARAM_RES_TOT_LOWS				= "TOTALROWS";
	public static final String PARAM_RES_BINDING_PRODUCT_NO		= "BINDING_PRODUCT_NO";
	public static final String PARAM_RES_STORE_CD				= "STORE_CD";
	public static final String PARAM_RES_LANG_CD				= "LANGUAGE_CD";

}
