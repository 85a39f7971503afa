package com.ixrilix.android.ads.controllers;

import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.TrackReporter;
import com.ixrilix.android.ads.Utils;

import java.util.concurrent.Callable;

/**
 * Logs the error or event that an ad reports (the page's actevt) and sends
 * it as the event track.
 */
final class AdErrorTask implements Callable<Object> {
	private final BaseController controller;
	private final String message;

	AdErrorTask(BaseController controller, String message) {
		this.controller = controller;
		this.message = message;
	}

	public Object call() {
		String log = Utils.concatString("onAdError, event = ", message);
		controller.adLogger.log(log);
		LogUtil.addLog(log);
		// The message is the track code. Nothing is sent until it is non-empty and a redirect URL
		// is known.
		if (message != null && message.length() > 0 && controller.redirectUrl.length() > 0) {
			TrackReporter.sendTrack(controller.context, controller.adTracker, controller.adSpaceId.toString(),
					controller.redirectUrl.toString(), message, controller.getMaParams());
		}
		// Returned so an AsyncTasks listener receives the event.
		return message;
	}
}
