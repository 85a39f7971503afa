package com.ixrilix.android.ads.views;

/**
 * Told whether the full-screen ad's material is shown.
 */
public interface AdMaterialCallback {
	/**
	 * Called with false when the material could not be loaded or put into its view.
	 */
	void onMaterialShown(boolean shown);
}
