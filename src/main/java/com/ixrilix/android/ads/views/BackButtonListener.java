package com.ixrilix.android.ads.views;

/** Toolbar back button: the previous page, or closes the browser when there is none. */
final class BackButtonListener extends BrowserButtonListener {

	BackButtonListener(AdBrowserView browser) {
		super(browser);
	}

	@Override
	void onButtonUp(AdWebView webView) {
		// Matches the finish icon that BrowserWebViewClient shows when there is no page to go back
		// to.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			browser.closeBrowser();
		}
	}
}
