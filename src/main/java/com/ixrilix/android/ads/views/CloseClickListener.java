package com.ixrilix.android.ads.views;

import android.view.View;

/**
 * The video player's close button: closes the ad as the back key does.
 */
final class CloseClickListener implements View.OnClickListener {
	private final AdVideoPlayerActivity activity;

	CloseClickListener(AdVideoPlayerActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.exitAd();
	}
}
