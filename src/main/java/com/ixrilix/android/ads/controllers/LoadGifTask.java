package com.ixrilix.android.ads.controllers;

import com.ixrilix.android.ads.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the full-screen gif image as bytes, for GifImageView.
 */
final class LoadGifTask extends LoadJpgTask {

	LoadGifTask(FullScreenAdController controller, String localPath) {
		super(controller, localPath);
	}

	@Override
	protected Object decode(InputStream is) throws IOException {
		// Raw bytes, not a Bitmap: GifImageView needs the whole file to animate it.
		return Utils.readBytes(is);
	}
}
