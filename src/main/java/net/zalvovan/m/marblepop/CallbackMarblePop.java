package net.zalvovan.m.marblepop;

/**
 * What a notice or popup view tells the game.
 */
public interface CallbackMarblePop {
	/**
	 * showNotice and showWebView call onFailed straight away until a create succeeds.
	 */
	void onOpened(MarblePop.ViewType viewType);

	void onRewarded(MarblePop.ViewType viewType);

	void onClosed(MarblePop.ViewType viewType);

	void onFailed(MarblePop.ViewType viewType);
}
