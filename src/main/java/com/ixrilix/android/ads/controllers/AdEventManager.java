/*
 * Forwards video player events to the full-screen ad controller. It looks up
 * FullScreenAdController.getInstance on each call, so an event that arrives when no controller
 * exists is dropped. The single instance is created lazily under a class lock.
 */
package com.ixrilix.android.ads.controllers;

import android.content.Context;

/**
 * Passes the video player's events on to the full-screen ad, when there is one.
 */
public final class AdEventManager {
	private static AdEventManager instance = null;

	private AdEventManager() {
	}

	public static synchronized AdEventManager getInstance() {
		if (instance == null) {
			instance = new AdEventManager();
		}
		return instance;
	}

	public void onVideoStart() {
		FullScreenAdController controller = FullScreenAdController.getInstance();
		if (controller != null) {
			controller.onAdLoaded();
		}
	}

	public void onVideoComplete() {
		FullScreenAdController controller = FullScreenAdController.getInstance();
		if (controller != null) {
			controller.onAdEnded();
		}
	}

	public void onVideoClose() {
		FullScreenAdController controller = FullScreenAdController.getInstance();
		if (controller != null) {
			controller.onCloseClicked();
		}
	}

	public void onVideoError() {
		FullScreenAdController controller = FullScreenAdController.getInstance();
		if (controller != null) {
			// Reported to the controller as the event named videoerror.
			controller.onAdError("videoerror");
		}
	}

	public void onVideoFinish(Context context, String argName) {
		FullScreenAdController controller = FullScreenAdController.getInstance();
		if (controller != null) {
			// argName is passed through unchanged, along with the caller's context.
			controller.notifyFinished(context, argName);
		}
	}
}
