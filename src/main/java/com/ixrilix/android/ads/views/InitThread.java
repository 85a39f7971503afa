package com.ixrilix.android.ads.views;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.ixrilix.android.ads.Utils;

/**
 * Loads the browser's toolbar icons from the assets off the main thread, then
 * asks the browser's handler to build the drawer.
 */
final class InitThread extends Thread {

	private final AdBrowserView browser;

	InitThread(AdBrowserView browser) {
		super("AdBrowserInit");
		this.browser = browser;
	}

	@Override
	public void run() {
		// Runs off the main thread, so asset decoding never blocks the UI.
		browser.backBitmap = Utils.loadAssetsBitmap(browser, browser.backIconFile);
		browser.goBitmap = Utils.loadAssetsBitmap(browser, browser.goIconFile);
		browser.refreshBitmap = Utils.loadAssetsBitmap(browser, browser.refreshIconFile);
		browser.stopBitmap = Utils.loadAssetsBitmap(browser, browser.stopIconFile);
		browser.finishBitmap = Utils.loadAssetsBitmap(browser, browser.finishIconFile);
		// the drawer starts closed: its handle shows "open"
		browser.handleBitmap = Utils.loadAssetsBitmap(browser, browser.handleOpenFile);
		browser.backgroundBitmap = Utils.loadAssetsBitmap(browser, browser.bgImageFile);
		// Without a background image, the plain background color is used.
		if (browser.backgroundBitmap != null) {
			browser.backgroundDrawable = new BitmapDrawable(browser.getResources(),
					browser.backgroundBitmap);
		} else {
			browser.backgroundDrawable = new ColorDrawable(browser.bgColor);
		}
		// Sent last, so the handler finds every bitmap and the background drawable already set.
		browser.handler.sendEmptyMessage(0);
	}
}
