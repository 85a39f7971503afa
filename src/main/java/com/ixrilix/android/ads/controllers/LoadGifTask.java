package com.ixrilix.android.ads.controllers;

import java.io.ByteArrayOutputStream;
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
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int count;
		while ((count = is.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
