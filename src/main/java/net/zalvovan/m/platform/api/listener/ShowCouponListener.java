/*
 * Callbacks of the coupon page: the page was closed, could not be shown, or a reward link was
 * followed.
 */
package net.zalvovan.m.platform.api.listener;

public interface ShowCouponListener {
	void onClosed();

	void onFailed();

	void onReward();
}
