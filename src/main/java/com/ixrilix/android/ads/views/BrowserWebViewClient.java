package com.ixrilix.android.ads.views;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the browser's loading GIF while a page loads.
 */
final class BrowserWebViewClient extends WebViewClient {

	private final AdBrowserView browser;

	BrowserWebViewClient(AdBrowserView browser) {
		this.browser = browser;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The loading view may not exist, so it is checked before use.
		if (browser.loadingView != null) {
			browser.loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (browser.loadingView != null) {
			browser.loadingView.setVisibility(View.GONE);
		}
		// with no page to go back to, the back button closes the browser
		if (browser.backButton != null) {
			// Checked after each finished page, since the history changes with every load.
			browser.backButton.setImageBitmap(view.canGoBack() ? browser.backBitmap
					: browser.finishBitmap);
		}
	}
}
