/*
 * Shows one centred VideoView with media controls, plays the URL from the launching intent's
 * "video_url" extra at once, and closes itself when playback ends or fails.
 */
package com.ixrilix.android.ads.views;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays a page's video ("video_url") full screen; reports nothing to ads. */
public class NomalVideoPlayActivity extends Activity implements
		OnCompletionListener, OnErrorListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// WRAP_CONTENT with CENTER gravity keeps the video at its own size in the middle of the
		// screen instead of stretching it.
		setContentView(videoView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
		videoView.start();
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	/**
	 * Returning true marks the error as handled, so VideoView shows no error dialog of its own;
	 * the activity just closes.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		return true;
	}
}
