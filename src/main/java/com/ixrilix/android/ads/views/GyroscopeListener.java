package com.ixrilix.android.ads.views;

/** Sends the rotation rate to the ad's page. */
final class GyroscopeListener extends SensorValuesListener {

	GyroscopeListener(AdWebView webView) {
		// False: rotation rate never recomputes the orientation angles.
		super(webView, webView.rotationRateValues, false);
	}
}
