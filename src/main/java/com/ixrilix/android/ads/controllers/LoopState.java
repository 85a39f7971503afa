package com.ixrilix.android.ads.controllers;

/**
 * The controller's loop thread: reads the device id, then calls runLoop until stopRequested.
 */
public class LoopState extends Thread {

	/**
	 * Volatile, so a write from another thread is seen by this thread.
	 */
	public volatile boolean stopRequested = false;

	private final BaseController controller;

	public LoopState(BaseController controller) {
		this.controller = controller;
		setDaemon(true);
	}

	@Override
	public void run() {
		// The device id is loaded before the loop starts.
		BaseController.loadDeviceId(controller);
		controller.runLoop(this);
	}
}
