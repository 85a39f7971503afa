package com.ixrilix.android.ads.controllers;

import android.graphics.BitmapFactory;

import com.ixrilix.android.ads.AdHttpLoader;
import com.ixrilix.android.ads.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Loads the full-screen image from its cached file, or from the ad's URL
 * when there is no cached file, and decodes it into a Bitmap.
 */
class LoadJpgTask implements Callable<Object> {
	protected final FullScreenAdController controller;
	private final String localPath;
	private final String url;

	LoadJpgTask(FullScreenAdController controller, String localPath) {
		this.controller = controller;
		this.localPath = localPath;
		// The URL is read at construction, so a later change to the ad's URL does not affect this
		// load.
		this.url = controller.adResponse.getUrl().toString();
	}

	public Object call() throws Exception {
		InputStream is = null;
		try {
			// A null path or a missing cached file falls back to the network.
			if (localPath != null && new File(localPath).exists()) {
				is = new FileInputStream(localPath);
			} else {
				controller.adLogger.debug(Utils.concatString("load FullScreen Img from ", url));
				is = AdHttpLoader.openStream(url);
			}
			return decode(is);
		} finally {
			// Closed on every path, also when decode throws.
			AdHttpLoader.closeStream(is);
		}
	}

	// jpg and png become a Bitmap
	protected Object decode(InputStream is) throws IOException {
		// Null when the bytes cannot be decoded; ShowJpgListener then reports the image as not
		// shown.
		return BitmapFactory.decodeStream(is);
	}
}
