package com.ixrilix.android.ads.views;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Marks the ad's web view loaded when its page has fully loaded.
 */
final class WebViewChromeClient extends WebChromeClient {

	private final AdWebView webView;

	WebViewChromeClient(AdWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// The loaded flag is only ever set here, never cleared.
		if (newProgress >= 100) {
			webView.setLoaded(true);
		}
	}
}
