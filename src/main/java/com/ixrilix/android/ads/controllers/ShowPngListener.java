package com.ixrilix.android.ads.controllers;

import android.view.View;

import com.ixrilix.android.ads.views.AdMaterialCallback;

/**
 * Shows the full-screen png image: as the jpg one is.
 */
final class ShowPngListener extends ShowJpgListener {

	/**
	 * Adds nothing: show is inherited from ShowJpgListener.
	 */
	ShowPngListener(FullScreenAdController controller, View view, AdMaterialCallback cb) {
		super(controller, view, cb);
	}
}
