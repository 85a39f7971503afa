/*
 * Acts as the listener for a load task's result. onResult asks the overridable show method to put
 * the result into the view, then reports the outcome to the callback; subclasses replace only
 * show.
 */
package com.ixrilix.android.ads.controllers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ixrilix.android.ads.AsyncTasks;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdMaterialCallback;

/**
 * Puts the loaded full-screen image into its view and tells the callback
 * whether it is shown.
 */
class ShowJpgListener implements AsyncTasks.Listener {
	protected final FullScreenAdController controller;
	protected final View view;
	private final AdMaterialCallback cb;

	ShowJpgListener(FullScreenAdController controller, View view, AdMaterialCallback cb) {
		this.controller = controller;
		this.view = view;
		this.cb = cb;
	}

	public void onResult(Object result) {
		boolean shown = false;
		// An exception from show is logged and treated as not shown, so the callback still hears
		// false instead of the error escaping.
		try {
			shown = show(result);
		} catch (Exception e) {
			controller.adLogger.debug(Utils.concatString("Failed to show FullScreen Img, err = ", e.toString()));
		}
		if (!shown) {
			controller.adLogger.debug("FullScreen Img is not shown");
		}
		if (cb != null) {
			cb.onMaterialShown(shown);
		}
	}

	// A Bitmap goes into an ImageView
	protected boolean show(Object result) {
		// A null result, which BitmapFactory returns when it cannot decode, fails this check as
		// well.
		if (!(result instanceof Bitmap) || !(view instanceof ImageView)) {
			return false;
		}
		((ImageView) view).setImageBitmap((Bitmap) result);
		return true;
	}
}
