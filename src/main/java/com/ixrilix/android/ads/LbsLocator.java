/*
 * A daemon thread that, every AdConfig.lbsRefreshTime seconds, stores the newer of the GPS and
 * network last-known fixes in a static field read through getLbsData. AdConfig.locatorRunning is
 * true while the loop runs and is cleared when an interrupt ends it.
 */
package com.ixrilix.android.ads;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Keeps the device's newest known location for the LBS reports, every AdConfig.lbsRefreshTime seconds.
 */
public class LbsLocator extends Thread {

	private static volatile LbsData lbsData = new LbsData();

	private final Context context;

	public LbsLocator(Context context, AdHttpLoader loader) {
		this.context = context.getApplicationContext();
		setDaemon(true);
	}

	public static LbsData getLbsData() {
		return lbsData;
	}

	@Override
	public void run() {
		AdConfig.locatorRunning = true;
		try {
			while (true) {
				Location location = lastKnownLocation(context, LocationManager.GPS_PROVIDER);
				Location network = lastKnownLocation(context, LocationManager.NETWORK_PROVIDER);
				// Network wins when GPS has no fix or the network fix is newer: a GPS fix at time
				// 1000 and a network fix at 2000 keep the network one. With neither fix, the
				// previous lbsData stays.
				if (location == null || (network != null && network.getTime() > location.getTime())) {
					location = network;
				}
				if (location != null) {
					lbsData = new LbsData(location);
				}
				// The interval is read on each pass, so a new value takes effect after the current
				// sleep.
				Thread.sleep(AdConfig.lbsRefreshTime * 1000L);
			}
		} catch (InterruptedException e) {
		} finally {
			AdConfig.locatorRunning = false;
		}
	}

	/**
	 * @return the provider's last fix, or null (none, or no location permission)
	 */
	public static Location lastKnownLocation(Context context, String provider) {
		try {
			return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(provider);
		} catch (Exception e) {
			return null;
		}
	}
}
