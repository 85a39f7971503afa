package com.ixrilix.android.ads.controllers;

import com.ixrilix.android.ads.AdConfig;
import com.ixrilix.android.ads.LbsLocator;

/**
 * Asks the LBS server for its settings (type 2), then reports the device's location (type 1) every
 * AdConfig.lbsRefreshTime seconds while its controller runs.
 */
public class LbsThread extends Thread {

	private final BaseController controller;

	public LbsThread(BaseController controller) {
		this.controller = controller;
		// Daemon, so this loop never keeps the process alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		AdConfig.lbsThreadRunning = true;
		try {
			// The settings are requested once, before the first report.
			BaseController.requestLbsConfig(controller);
			while (!controller.stopped) {
				BaseController.startLocationRequest(controller, LbsLocator.getLbsData());
				// Seconds to milliseconds; the long literal keeps a large refresh time from
				// overflowing int.
				Thread.sleep(AdConfig.lbsRefreshTime * 1000L);
			}
		} catch (InterruptedException e) {
		} finally {
			// Cleared on every exit, interruption included, so the flag does not stay set after
			// the loop ends.
			AdConfig.lbsThreadRunning = false;
		}
	}
}
