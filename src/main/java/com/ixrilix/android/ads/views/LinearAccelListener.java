package com.ixrilix.android.ads.views;

/** Sends the linear acceleration (without gravity) to the ad's page. */
final class LinearAccelListener extends SensorValuesListener {

	LinearAccelListener(AdWebView webView) {
		// False: only accelerationValues changes; the orientation angles are left as they were.
		super(webView, webView.accelerationValues, false);
	}
}
