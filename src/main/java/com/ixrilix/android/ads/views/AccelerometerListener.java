package com.ixrilix.android.ads.views;

/** Sends the acceleration with gravity and the orientation to the ad's page. */
final class AccelerometerListener extends SensorValuesListener {

	AccelerometerListener(AdWebView webView) {
		super(webView, webView.accelerationWithGravity, true);
	}
}
