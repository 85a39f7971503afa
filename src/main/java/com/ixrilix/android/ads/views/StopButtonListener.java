package com.ixrilix.android.ads.views;

/** Toolbar stop button: stops loading the page. */
final class StopButtonListener extends BrowserButtonListener {

	StopButtonListener(AdBrowserView browser) {
		super(browser);
	}

	@Override
	void onButtonUp(AdWebView webView) {
		// One call per press, on release of the button.
		webView.stopLoading();
	}
}
