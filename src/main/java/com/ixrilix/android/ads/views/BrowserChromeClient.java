/*
 * Swaps the browser's web view for a page's full-screen custom view and back, and keeps the view
 * and its callback on the browser so that hiding can undo the swap.
 */
package com.ixrilix.android.ads.views;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen view (such as a video) over the browser's web view.
 */
final class BrowserChromeClient extends WebChromeClient {

	private final AdBrowserView browser;

	BrowserChromeClient(AdBrowserView browser) {
		this.browser = browser;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one custom view is shown at a time: a second request is dismissed at once through
		// its own callback.
		if (browser.customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		browser.customView = view;
		browser.customViewCallback = callback;
		browser.customViewContainer.addView(view);
		browser.customViewContainer.setVisibility(View.VISIBLE);
		browser.webView.setVisibility(View.GONE);
	}

	@Override
	public void onHideCustomView() {
		if (browser.customView == null) {
			return;
		}
		browser.customViewContainer.removeView(browser.customView);
		browser.customView = null;
		browser.customViewContainer.setVisibility(View.GONE);
		browser.customViewCallback.onCustomViewHidden();
		// The web view may be null by now, so it is checked before it is shown again.
		if (browser.webView != null) {
			browser.webView.setVisibility(View.VISIBLE);
		}
	}
}
