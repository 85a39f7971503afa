package com.ixrilix.android.ads.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the browser's web view the focus on a touch, so that the page's inputs
 * get the keyboard; the touch itself goes on to the web view.
 */
final class WebTouchListener implements View.OnTouchListener {

	private final AdBrowserView browser;

	WebTouchListener(AdBrowserView browser) {
		this.browser = browser;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// The null check covers touches that arrive before the browser's web view exists.
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
				&& browser.webView != null && !browser.webView.hasFocus()) {
			browser.webView.requestFocus();
		}
		// False lets the web view still handle the touch, so scrolling and links keep working.
		return false;
	}
}
