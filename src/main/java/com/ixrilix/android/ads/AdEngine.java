package com.ixrilix.android.ads;

import android.content.Context;

import com.ixrilix.android.ads.controllers.BaseController;
import com.ixrilix.android.ads.controllers.FullScreenAdController;

import java.io.File;

/**
 * The app's entry to the SDK: initialisation and full-screen ads.
 */
public final class AdEngine {

	/**
	 * Set once by initAdEngine. getAdEngine returns null before that.
	 */
	private static AdEngine instance = null;

	private final Context context;
	private AdFsListener fsListener;
	private AdFullScreenFinishListener finishListener;

	private AdEngine(Context context) {
		// The application context is kept because the engine is held in a static, and an Activity
		// context would outlive its screen.
		this.context = context.getApplicationContext();
	}

	/**
	 * Creates the engine once, sets the cache folders and loads the debug configuration.
	 */
	public static AdEngine initAdEngine(Context context) {
		// Later calls reuse the first engine and cache folders, but every call reloads the debug
		// config.
		if (instance == null) {
			instance = new AdEngine(context);
			File cache = context.getApplicationContext().getCacheDir();
			AdConfig.cacheDir = new File(cache, "ixrilixbn").getAbsolutePath();
			AdConfig.IMG_CACHE_DIR = new File(cache, "ixrilixfs").getAbsolutePath();
		}
		BaseController.loadDebugConfig();
		return instance;
	}

	public static AdEngine getAdEngine() {
		return instance;
	}

	public void setAdFsListener(AdFsListener listener) {
		fsListener = listener;
	}

	public void setAdFullScreenFinishListener(AdFullScreenFinishListener listener) {
		finishListener = listener;
	}

	/**
	 * Fetches a full-screen ad for AdManager's full-screen ad space.
	 * 
	 * @param test
	 *            true for test mode; false leaves the mode as the debug file set it
	 */
	public void startFullScreenAd(boolean test) {
		if (test) {
			AdManager.setDebugMode(true);
		}
		controller().startAds();
	}

	/**
	 * Shows the fetched full-screen ad; the finish listener gets arg back when it is over, or at once with no ad.
	 */
	public void showFullScreenAd(Object arg) {
		controller().showFullScreenAd(arg);
	}

	/**
	 * Listeners are applied on every use, so one set after startFullScreenAd reaches the
	 * controller on the next call.
	 */
	private FullScreenAdController controller() {
		FullScreenAdController controller = FullScreenAdController.create(context);
		controller.setListener(fsListener);
		controller.setFinishListener(finishListener);
		return controller;
	}
}
