package com.ixrilix.android.ads.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the toolbar buttons' listeners: acts on the browser's web view when
 * the finger is lifted; the touch goes on to the button.
 */
abstract class BrowserButtonListener implements View.OnTouchListener {

	protected final AdBrowserView browser;

	BrowserButtonListener(AdBrowserView browser) {
		this.browser = browser;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Nothing happens when the web view is already gone.
		if (event.getAction() == MotionEvent.ACTION_UP && browser.webView != null) {
			onButtonUp(browser.webView);
		}
		// Not consumed, so the button's own touch handling still runs.
		return false;
	}

	abstract void onButtonUp(AdWebView webView);
}
