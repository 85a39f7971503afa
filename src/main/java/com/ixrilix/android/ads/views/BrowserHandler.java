package com.ixrilix.android.ads.views;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Builds the browser's drawer on the main thread once InitThread has loaded
 * the icons.
 */
final class BrowserHandler extends Handler {

	private final AdBrowserView browser;

	BrowserHandler(AdBrowserView browser) {
		// Main looper, so the drawer is built on the UI thread whatever thread sends the message.
		super(Looper.getMainLooper());
		this.browser = browser;
	}

	@Override
	public void handleMessage(Message msg) {
		// The activity is closing, so no drawer is built.
		if (browser.isFinishing()) {
			return;
		}
		// a configuration change may have built one already, without icons
		browser.contentFrame.removeView(browser.drawer);
		browser.buildDrawer();
	}
}
