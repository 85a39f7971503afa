package com.ixrilix.android.ads.controllers;

/**
 * Loads the full-screen png image: decoded as the jpg one is.
 */
final class LoadPngTask extends LoadJpgTask {

	/**
	 * Adds nothing: decode is inherited from LoadJpgTask.
	 */
	LoadPngTask(FullScreenAdController controller, String localPath) {
		super(controller, localPath);
	}
}
