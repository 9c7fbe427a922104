/*
 * Mutable value object implementing Sku that carries one product's ids, price, currency and
 * display texts as strings. IAP.onSkuList passes lists of these to the caller's OnSkuListener.
 */
package net.zalvovan.m.billing.raven.refer;

import net.zalvovan.m.billing.raven.Sku;

public class IAPSku implements Sku {
	
	/**
	 * Fields start as empty strings, so after the no-argument constructor every getter returns ""
	 * until its setter is called.
	 */
	private String productId = "";
	private String marketId = "";
	private String amount = "";
	private String currencyCd = "";
	private String currencySymbol = "";
	private String dispAmount = "";
	private String dispName = "";
	private String dispNote = "";

	public IAPSku() {}
	
	/**
	 * Stores each argument as given, so a null argument stays null. dispAmount is passed in
	 * separately and is not derived from amount and currencySymbol.
	 */
	public IAPSku(String productId, String marketId, String amount, String currencyCd,
			String currencySymbol, String dispAmount, String dispName, String dispNote) {
		this.productId = productId;
		this.marketId = marketId;					
	    this.amount = amount;
	    this.currencyCd = currencyCd;	    
	    this.currencySymbol = currencySymbol;		
	    this.dispAmount = dispAmount;
	    this.dispName = dispName;
	    this.dispNote = dispNote;		
	}
    
	public String getProductId() {
		return productId;
	}
	public String getMarketId() {
		return marketId;
	}	
	public String getAmount() {
		return amount;
	}
	public String getCurrencyCd() {
		return currencyCd;
	}
	public String getCurrencySymbol() {
		return currencySymbol;
	}
	public String getDispAmount() {
		return dispAmount;
	}
	public String getDispName() {
		return dispName;
	}
	public String getDispNote() {
		return dispNote;
	}

	/**
	 * The setters overwrite single fields without checks, so a null can replace the empty-string
	 * default.
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setMarketId(String marketId) {
		this.marketId = marketId;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCurrencyCd(String currencyCd) {
		this.currencyCd = currencyCd;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public void setDispAmount(String dispAmount) {
		this.dispAmount = dispAmount;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public void setDispNote(String dispNote) {
		this.dispNote = dispNote;
	}

}
