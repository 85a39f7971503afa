package com.ixrilix.android.ads.views;

/** Toolbar refresh button: reloads the page. */
final class RefreshButtonListener extends BrowserButtonListener {

	RefreshButtonListener(AdBrowserView browser) {
		super(browser);
	}

	@Override
	void onButtonUp(AdWebView webView) {
		// Reloads whatever page is current, not the first URL opened.
		webView.reload();
	}
}
