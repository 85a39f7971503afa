package com.ixrilix.android.ads.views;

import android.view.View;

import com.ixrilix.android.ads.controllers.FullScreenAdController;

/**
 * A tap on the video opens the ad's click, as a tap on a full-screen ad does.
 */
final class VideoClickListener implements View.OnClickListener {

	// activity: the player whose video is tapped
	VideoClickListener(AdVideoPlayerActivity activity) {
	}

	public void onClick(View v) {
		FullScreenAdController controller = FullScreenAdController.getInstance();
		// Without a controller instance, the tap does nothing and no click is tracked.
		if (controller != null) {
			controller.onAdViewClick(v);
		}
	}
}
