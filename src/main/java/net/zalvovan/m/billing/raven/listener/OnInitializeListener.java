/*
 * Reports whether the store is ready to use.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnInitializeListener {
	void onInitialize(IAPResult result);
}
