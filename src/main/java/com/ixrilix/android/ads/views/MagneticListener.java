package com.ixrilix.android.ads.views;

/** Sends the magnetic field and the orientation to the ad's page. */
final class MagneticListener extends SensorValuesListener {

	MagneticListener(AdWebView webView) {
		// True: every magnetic update recomputes the orientation from gravity and field.
		super(webView, webView.magneticValues, true);
	}
}
