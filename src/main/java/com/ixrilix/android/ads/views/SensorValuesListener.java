package com.ixrilix.android.ads.views;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Base of the ad web view's sensor listeners: copies a sensor's values into
 * one of the web view's arrays, updates the orientation (in degrees) when
 * asked, then sends the values to the page.
 */
abstract class SensorValuesListener implements SensorEventListener {

	protected final AdWebView webView;

	/**
	 * The web view's own array, filled in place.
	 */
	private final float[] values;

	private final boolean updatesOrientation;

	SensorValuesListener(AdWebView webView, float[] values, boolean updatesOrientation) {
		this.webView = webView;
		this.values = values;
		this.updatesOrientation = updatesOrientation;
	}

	public void onSensorChanged(SensorEvent event) {
		// At most values.length entries are copied: extra event values are dropped, and a shorter
		// event leaves the tail as it was.
		System.arraycopy(event.values, 0, values, 0,
				Math.min(values.length, event.values.length));
		// When getRotationMatrix returns false, the previous orientation values stay.
		if (updatesOrientation
				&& SensorManager.getRotationMatrix(webView.rotationMatrix, null,
						webView.accelerationWithGravity, webView.magneticValues)) {
			float[] orientation = webView.orientationValues;
			SensorManager.getOrientation(webView.rotationMatrix, orientation);
			for (int i = 0; i < orientation.length; i++) {
				// getOrientation gives radians; the page gets degrees, so -π/2 becomes -90.
				orientation[i] = (float) Math.toDegrees(orientation[i]);
			}
		}
		// Every event pushes all arrays to the page, whether or not the orientation changed.
		webView.loadJs();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// the page gets values only, not their accuracy
	}
}
