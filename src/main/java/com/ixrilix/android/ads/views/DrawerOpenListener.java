package com.ixrilix.android.ads.views;

import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.ixrilix.android.ads.Utils;

/**
 * Opens or closes the browser's toolbar drawer: moves its left margin and
 * shows the handle image of the new state.
 */
final class DrawerOpenListener implements AdSlidingDrawer.OnDrawerOpenListener {

	private final AdBrowserView browser;

	private final FrameLayout.LayoutParams params;

	/** Margin that shows only the handle (the drawer starts closed). */
	private final int closedMargin;

	DrawerOpenListener(AdBrowserView browser, FrameLayout.LayoutParams params) {
		this.browser = browser;
		this.params = params;
		// Taken once, while the drawer is closed; later margin changes do not move it.
		this.closedMargin = params.leftMargin;
	}

	public void onDrawerOpen(boolean open) {
		// The open margin comes from the closed one, e.g. closed 600 and content 250 give 350.
		params.leftMargin = open ? browser.drawer.openMargin(closedMargin) : closedMargin;
		browser.drawer.setLayoutParams(params);
		// the handle shows what a tap does: close an open drawer, open a closed one
		Bitmap handle = Utils.loadAssetsBitmap(browser,
				open ? browser.handleCloseFile : browser.handleOpenFile);
		// A missing asset keeps the previous handle image.
		if (handle != null) {
			browser.handleBitmap = handle;
			browser.handleButton.setImageBitmap(handle);
		}
	}
}
