package com.ixrilix.android.ads.controllers;

import com.ixrilix.android.ads.LbsData;

/**
 * Reports a location to the LBS server (type 1) off the caller's thread.
 */
public class DefaultLbsThread extends Thread {

	private final LbsData data;

	public DefaultLbsThread(BaseController controller, LbsData data) {
		this.data = data;
	}

	@Override
	public void run() {
		// Posts on this thread, so the caller never waits for the server.
		BaseController.postLbsJson(data.lct, data.toJson());
	}
}
