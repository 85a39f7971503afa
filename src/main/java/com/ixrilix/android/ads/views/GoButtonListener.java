package com.ixrilix.android.ads.views;

/** Toolbar forward button: the next page. */
final class GoButtonListener extends BrowserButtonListener {

	/**
	 * Each press acts on the browser's current web view once, on release.
	 */
	GoButtonListener(AdBrowserView browser) {
		super(browser);
	}

	@Override
	void onButtonUp(AdWebView webView) {
		webView.goForward();
	}
}
