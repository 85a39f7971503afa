/*
 * Overrides only the display step of ShowJpgListener: the loaded gif bytes go into a GifImageView,
 * while logging and the callback stay in the base onResult.
 */
package com.ixrilix.android.ads.controllers;

import android.view.View;

import com.ixrilix.android.ads.views.AdMaterialCallback;
import com.ixrilix.android.ads.views.GifImageView;

import java.io.ByteArrayInputStream;

/**
 * Shows the full-screen gif bytes in a GifImageView.
 */
final class ShowGifListener extends ShowJpgListener {

	ShowGifListener(FullScreenAdController controller, View view, AdMaterialCallback cb) {
		super(controller, view, cb);
	}

	@Override
	protected boolean show(Object result) {
		// A result of the wrong type or a view that is not a GifImageView counts as not shown, so
		// the base class logs it and reports false.
		if (!(result instanceof byte[]) || !(view instanceof GifImageView)) {
			return false;
		}
		((GifImageView) view).setGifStream(new ByteArrayInputStream((byte[]) result));
		return true;
	}
}
