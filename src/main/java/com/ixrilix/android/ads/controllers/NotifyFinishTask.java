package com.ixrilix.android.ads.controllers;

import java.util.concurrent.Callable;

/**
 * Passes through the background queue, after the work queued before it, and
 * hands the finish listener to NotifyFinishListener on the main thread.
 */
final class NotifyFinishTask implements Callable<Object> {
	private final FullScreenAdController controller;

	NotifyFinishTask(FullScreenAdController controller) {
		this.controller = controller;
	}

	public Object call() {
		// Read on the background thread after the queued work, so the listener set at that point
		// is used.
		return controller.finishListener;
	}
}
