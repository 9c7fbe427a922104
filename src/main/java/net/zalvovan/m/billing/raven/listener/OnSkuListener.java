/*
 * Receives the product list, or null on failure.
 */
package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

public interface OnSkuListener {
	void onSkuList(IAPResult result, List<IAPSku> skuList);
}
