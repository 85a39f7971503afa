package com.ixrilix.android.ads.controllers;

import android.content.Context;
import android.util.Log;

import com.ixrilix.android.ads.AdFullScreenFinishListener;
import com.ixrilix.android.ads.AsyncTasks;
import com.ixrilix.android.ads.Utils;

/**
 * Tells the app, on the main thread, that the full-screen ad is over,
 * giving back the arg of showFullScreenAd.
 */
final class NotifyFinishListener implements AsyncTasks.Listener {
	private final FullScreenAdController controller;
	private final Object arg;

	// context: the one that finished the ad; the listener runs on the main looper anyway
	NotifyFinishListener(FullScreenAdController controller, Context context, Object arg) {
		this.controller = controller;
		this.arg = arg;
	}

	public void onResult(Object result) {
		// The result is the finish listener that NotifyFinishTask read.
		AdFullScreenFinishListener listener = (AdFullScreenFinishListener) result;
		// No finish listener is set: there is nothing to tell.
		if (listener == null) {
			return;
		}
		// The app's exception is logged and stopped here, so it cannot break the main thread.
		try {
			listener.onFinishFullScreenAd(arg);
		} catch (Exception e) {
			String errorMsg = Utils.concatString("Exceptions in onFinishFullScreenAd, err = ", e.toString());
			controller.adLogger.debug(errorMsg);
			Log.e("AdSdkError", errorMsg);
		}
	}
}
