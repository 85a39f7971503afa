package com.ixrilix.android.ads.controllers;

import android.location.Location;
import android.location.LocationManager;

import com.ixrilix.android.ads.LbsData;
import com.ixrilix.android.ads.LbsLocator;

/**
 * Where the LBS server supports it (gps 0), also reports the GPS provider's own fix when the location just
 * reported came from elsewhere.
 */
public class ThirdPartyLbsThread extends Thread {

	private final BaseController controller;
	private final LbsData data;

	public ThirdPartyLbsThread(BaseController controller, LbsData data) {
		this.controller = controller;
		this.data = data;
	}

	@Override
	public void run() {
		Location gps = LbsLocator.lastKnownLocation(controller.context, LocationManager.GPS_PROVIDER);
		// Skipped when there is no GPS fix, or when the report just sent was itself from GPS, so
		// GPS is not posted twice.
		if (gps != null && !LocationManager.GPS_PROVIDER.equals(data.lct)) {
			LbsData gpsData = new LbsData(gps);
			BaseController.postLbsJson(gpsData.lct, gpsData.toJson());
		}
	}
}
