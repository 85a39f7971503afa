/*
 * Plays a video ad from the "ADUrl" intent extra on a SurfaceView centered in the window. A
 * loading animation covers it until the player is prepared, and a close button sits in the
 * bottom-right corner. Playback waits for the surface: surfaceCreated calls playMovie, which
 * prepares asynchronously, and onPrepared seeks to the saved position and starts. Completion,
 * error and the back key each report their own event to AdEventManager, then call notifyAdFinished
 * and finish the activity. The reported flag keeps the finish report to a single call.
 */
package com.ixrilix.android.ads.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.controllers.AdEventManager;

import java.io.IOException;
import java.io.InputStream;

public class AdVideoPlayerActivity extends Activity implements
		OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
		OnPreparedListener, OnVideoSizeChangedListener, Callback {
	private MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private GifImageView loadingView;
	private boolean completed = false;
	private boolean closedByUser = false;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private RelativeLayout rootLayout;
	private Button closeButton;
	/**
	 * Playback position in milliseconds. It is saved by onPause and onSaveInstanceState and
	 * applied by onPrepared. Zero means a fresh start, and that is the only case that reports
	 * onVideoStart.
	 */
	private int seekPosition = 0;
	/**
	 * Set on the first notifyAdFinished call and never cleared, so onVideoFinish is sent for
	 * whichever of completion, error or close comes first.
	 */
	private boolean reported = false;
	// start() is only valid once the player is prepared
	private boolean prepared = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applies the ad's configured background color and opacity to the window before the
		// content view is set.
		Utils.setWindowBackgroundColor(getWindow(),
				AdManager.getAdWindowBackgroundColor(),
				AdManager.getAdWindowBackgroundOpacity());
		super.onCreate(savedInstanceState);
		buildLayout();
		// Picks up the position that onSaveInstanceState stored under "Seek" when the activity is
		// recreated.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("Seek")) {
			this.seekPosition = savedInstanceState.getInt("Seek");
		}
	}

	/**
	 * Each view is created only on the first call, but screen size, view sizes and layout params
	 * are recomputed on every call. That lets onConfigurationChanged reuse this method after the
	 * screen changes.
	 */
	private void buildLayout() {
		if (rootLayout == null) {
			rootLayout = new RelativeLayout(getApplicationContext());
			rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			setContentView(rootLayout);
		}

		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// The fallback video box is a 4:3 rectangle based on the shorter screen side.
		int smallerDimension = Math.min(screenHeight, screenWidth);

		if (surfaceView == null) {
			surfaceView = new SurfaceView(getApplicationContext());
			surfaceView.setId(Math.round((float) Math.random() * 10000));
			rootLayout.addView(surfaceView);
			surfaceView.setFocusable(true);
			surfaceView.setFocusableInTouchMode(true);
		}

		int waitingViewWidth = Utils.dip2px(this, 64);
		int waitingViewHeight = Utils.dip2px(this, 64);

		if (loadingView == null) {
			loadingView = new GifImageView(getApplicationContext());
			rootLayout.addView(loadingView);
			loadingView.setScaleType(ScaleType.FIT_CENTER);
			loadingView.bringToFront();
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				waitingViewWidth, waitingViewHeight);

		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView.setLayoutParams(layoutParams);
		// Uses the configured loading resource only when its id is nonzero and the resource
		// exists; otherwise the default GIF is read from assets.
		if (AdManager.getLoadingImg() != 0
				&& Utils.isExists(getResources(), AdManager.getLoadingImg())) {
			loadingView.loadGifResource(AdManager.getLoadingImg());
		} else {
			InputStream is = Utils
					.loadAssetsInputStream(getApplicationContext(),
							AdManager.getDefaultLoadingGifPath());
			loadingView.loadGifStream(is);
		}

		if (closeButton == null) {
			closeButton = new Button(getApplicationContext());
			rootLayout.addView(closeButton);
			closeButton.bringToFront();
			// Same rule as the loading image: a configured drawable if it exists, else a bitmap
			// from the default asset path.
			if (AdManager.getCloseImg() != 0
					&& Utils.isExists(getResources(), AdManager.getCloseImg())) {
				closeButton.setBackgroundResource(AdManager.getCloseImg());
			} else {
				Bitmap bitmap = Utils
						.loadAssetsBitmap(getApplicationContext(),
								AdManager.getDefaultCloseImgPath());
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				closeButton.setBackgroundDrawable(drawable);
			}
			closeButton.setOnClickListener(new CloseClickListener(this));
		}

		int closeButtonSize = Utils.dip2px(this, 32);

		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				closeButtonSize, closeButtonSize);

		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		closeButton.setLayoutParams(closeButtonParams);

		// Registered once, because each surfaceCreated callback on this holder starts playMovie.
		if (surfaceHolder == null) {
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		if (surfaceView != null) {
			int videoWidth = 0;
			int videoHeight = 0;
			// An explicit size from AdManager is used only when both sides are positive, converted
			// from dp to pixels. Otherwise, with a 720 px shorter side, landscape gives 960x720
			// and portrait gives 720x540.
			if (AdManager.getVideoHeight() > 0 && AdManager.getVideoWidth() > 0) {
				videoWidth = AdManager.getVideoWidth();
				videoHeight = AdManager.getVideoHeight();
				videoWidth = Utils.dip2px(this, videoWidth);
				videoHeight = Utils.dip2px(this, videoHeight);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				videoWidth = smallerDimension * 4 / 3;
				videoHeight = smallerDimension;
			} else {
				videoWidth = smallerDimension;
				videoHeight = smallerDimension * 3 / 4;
			}

			RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(videoWidth,
					videoHeight);
			vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			surfaceView.setLayoutParams(vlp);
			rootLayout.postInvalidate();
			surfaceView.setOnClickListener(new VideoClickListener(this));
		}
	}

	/**
	 * Stops any player, reports the close before the finish report, then ends the activity.
	 */
	final void exitAd() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		closedByUser = true;
		completed = false;
		AdEventManager.getInstance().onVideoClose();
		notifyAdFinished();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		buildLayout();
	}

	/**
	 * Releases the player and nulls it so later lifecycle callbacks skip it.
	 */
	@Override
	protected void onDestroy() {
		loadingView.stopGif();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Any setup exception is routed into onError, so the ad ends with an error report and the
	 * activity closes. The player passed along may still be null; onError does not read it.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		String adUrl = getIntent().getExtras().getString("ADUrl");
		try {
			playMovie(adUrl);
		} catch (IllegalArgumentException e) {
			Log.v("IxriLixError", e.getMessage());
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalStateException e) {
			Log.v("IxriLixError", e.getMessage());
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IOException e) {
			Log.v("IxriLixError", e.getMessage());
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {

	}

	/**
	 * reset() returns a reused player to the idle state that setDataSource needs. Clearing
	 * prepared keeps onResume from calling start() before onPrepared runs. prepareAsync returns at
	 * once, and onPrepared or onError follows.
	 */
	private void playMovie(String url) throws IllegalArgumentException,
			IllegalStateException, IOException {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		loadingView.setVisibility(View.VISIBLE);
		mediaPlayer.reset();
		prepared = false;
		mediaPlayer.setDisplay(surfaceHolder);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setDataSource(url);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.prepareAsync();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (state.containsKey("Seek")) {
			this.seekPosition = state.getInt("Seek");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mediaPlayer != null) {
			this.seekPosition = mediaPlayer.getCurrentPosition();
			outState.putInt("Seek", this.seekPosition);
		}
	}

	/**
	 * The position is recorded only while playing; a paused or unprepared player keeps the
	 * previous value.
	 */
	protected void onPause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				seekPosition = mediaPlayer.getCurrentPosition();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {

		if (mediaPlayer != null) {
			// A resume during asynchronous preparation does nothing here, leaving the start to
			// onPrepared.
			if (prepared && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
		}
		super.onResume();
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		prepared = true;
		loadingView.setVisibility(View.GONE);
		// Fixes the surface buffer to the SurfaceView's current pixel size.
		surfaceHolder
				.setFixedSize(surfaceView.getWidth(), surfaceView.getHeight());
		mediaplayer.seekTo(this.seekPosition);
		mediaplayer.start();
		// For example, an activity recreated with "Seek" 5300 seeks to 5300 ms and sends no start
		// event, so a resumed video is not counted as a new start.
		if (this.seekPosition == 0) {
			AdEventManager.getInstance().onVideoStart();
		}
	}

	/**
	 * Reports completion and then the finish report before closing.
	 */
	public void onCompletion(MediaPlayer mediaPlayer) {

		completed = true;

		AdEventManager.getInstance().onVideoComplete();
		notifyAdFinished();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed through exitAd, so leaving the ad is reported as a
		// close.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitAd();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
		// Reports the error, then the finish report, and closes. It is also called directly from
		// surfaceCreated when setup throws.
		AdEventManager.getInstance().onVideoError();
		completed = false;
		notifyAdFinished();
		finish();
		return true; // handled: otherwise MediaPlayer also calls onCompletion (track 212)
	}

	// reports the end of playback only once
	private void notifyAdFinished() {
		if (reported)
			return;
		reported = true;
		// Passes the "ArgName" intent extra along with this activity to the event manager.
		AdEventManager.getInstance().onVideoFinish(this,
				getIntent().getExtras().getString("ArgName"));
	}
}
