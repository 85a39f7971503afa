/*
 * Applies each drag delta to the drawer's left margin and recomputes the bounds every time from
 * the current button width.
 */
package com.ixrilix.android.ads.views;

import android.widget.FrameLayout;

/**
 * Moves the browser's toolbar drawer with the finger, between fully open and
 * showing only the handle.
 */
final class DrawerPositionListener implements AdSlidingDrawer.OnDrawerPositionListener {

	private final AdBrowserView browser;

	private final FrameLayout.LayoutParams params;

	private final int screenWidth;

	DrawerPositionListener(AdBrowserView browser, FrameLayout.LayoutParams params,
			int screenWidth) {
		this.browser = browser;
		this.params = params;
		this.screenWidth = screenWidth;
	}

	public void onDrawerMove(int deltaX) {
		// Closed leaves buttonWidth pixels on screen. For example, screenWidth 1080, buttonWidth
		// 80 and content 400 give margins from 600 to 1000, so a margin of 990 moved by +30 stops
		// at 1000.
		int closedMargin = screenWidth - browser.buttonWidth;
		int openMargin = browser.drawer.openMargin(closedMargin);
		params.leftMargin = Math.max(openMargin,
				Math.min(closedMargin, params.leftMargin + deltaX));
		browser.drawer.setLayoutParams(params);
	}
}
