/*
 * Hosts one full-screen ad from the shared FullScreenAdController. onCreate builds a view for the
 * intent's ad type and hands it to the controller to fill, then waits for onMaterialShown. The
 * first positive report starts a countdown that run drives on a main-thread handler. When the
 * countdown ends, or the user presses the close button or the back key, the controller gets one
 * report, guarded by closed, and the activity finishes. onDestroy stops the countdown, releases
 * the view and notifies the finish once.
 */
package com.ixrilix.android.ads.views;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.controllers.FullScreenAdController;

/**
 * Shows the full-screen ad over the window colour, with a countdown and a
 * close button.
 */
public class FullScreenAdActivity extends Activity implements
		AdMaterialCallback, View.OnClickListener, Runnable {
	private FullScreenAdController controller;
	private String argName;
	private View adView;
	private TextView timerView;
	private Button closeButton;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int secondsLeft = 0;
	private boolean shown = false;
	// closed by the user or ended by the countdown: its track is sent
	private boolean closed = false;
	private boolean notified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setWindowBackgroundColor(getWindow(),
				AdManager.getAdWindowBackgroundColor(),
				AdManager.getAdWindowBackgroundOpacity());
		super.onCreate(savedInstanceState);
		// This must come before setContentView, which buildLayout calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		controller = FullScreenAdController.getInstance();
		String adType = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			argName = extras.getString("ArgName");
			adType = extras.getString("mAdType");
		}
		// With no controller or an unknown ad type there is nothing to show, so the activity
		// closes before any controller call.
		if (controller == null || !buildLayout(adType)) {
			finish();
			return;
		}

		try {
			// The controller fills adView and reports back through onMaterialShown. A failure here
			// ends the activity, and onDestroy still sends the finish notification.
			controller.showFullScreenAdImg(adView, this);
		} catch (Exception e) {
			String errorMsg = Utils.concatString("Failed to show FullScreen Ad, err = ", e.toString());
			LogUtil.addLog(errorMsg);
			Log.e("AdSdkError", errorMsg);
			finish();
			return;
		}
		// a page counts as shown once it starts loading
		if (adView instanceof AdWebView) {
			onMaterialShown(true);
		}
	}

	// Builds the ad view of the type, the countdown and the close button
	private boolean buildLayout(String adType) {
		if ("jpg".equalsIgnoreCase(adType) || "png".equalsIgnoreCase(adType)) {
			adView = new ImageView(this);
		} else if ("gif".equalsIgnoreCase(adType)) {
			adView = new GifImageView(this);
		} else if ("html5".equalsIgnoreCase(adType) || "ihtml5".equalsIgnoreCase(adType)) {
			AdWebView webView = new AdWebView(this);
			webView.setController(controller);
			adView = webView;
		} else {
			return false;
		}
		// Only image views, GifImageView included, get a click listener here; their clicks go to
		// controller.onAdViewClick.
		if (adView instanceof ImageView) {
			((ImageView) adView).setScaleType(ScaleType.FIT_CENTER);
			adView.setOnClickListener(this);
		}

		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.addView(adView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		int margin = Utils.dip2px(this, 8);
		timerView = new TextView(this);
		timerView.setTextColor(AdManager.getFullScreenTimerTextColor());
		timerView.setTextSize(18);
		timerView.setPadding(margin, margin, margin, margin);
		RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		timerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		timerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rootLayout.addView(timerView, timerParams);

		closeButton = new Button(this);
		int closeImg = AdManager.getCloseImg();
		// A configured close image is used only if it exists as a resource; otherwise the default
		// asset bitmap is drawn.
		if (closeImg != 0 && Utils.isExists(getResources(), closeImg)) {
			closeButton.setBackgroundResource(closeImg);
		} else {
			closeButton.setBackgroundDrawable(new BitmapDrawable(getResources(),
					Utils.loadAssetsBitmap(this, AdManager.getDefaultCloseImgPath())));
		}
		closeButton.setOnClickListener(this);
		int closeSize = Utils.dip2px(this, 32);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeParams.setMargins(margin, margin, margin, margin);
		rootLayout.addView(closeButton, closeParams);

		setContentView(rootLayout);
		return true;
	}

	public void onMaterialShown(boolean shown) {
		// Reports that arrive after closing or while finishing are ignored, so a late load cannot
		// restart the countdown.
		if (closed || isFinishing()) {
			return;
		}
		if (!shown) {
			LogUtil.addLog("FullScreen Ad material is not shown");
			finish();
			return;
		}
		// Only the first positive report counts: onAdLoaded fires once and only one countdown
		// chain runs.
		if (this.shown) {
			return;
		}
		this.shown = true;
		controller.onAdLoaded();
		secondsLeft = controller.getAdDuration();
		// A duration of zero or less shows no countdown, and the ad then stays until it is closed.
		if (secondsLeft > 0) {
			timerView.setText(String.valueOf(secondsLeft));
			handler.postDelayed(this, 1000);
		}
	}

	// One second of the countdown
	public void run() {
		// Each tick posts the next one. For example, a duration of 3 shows 3, then 2, then 1, and
		// the third tick reaches 0 and ends the ad.
		secondsLeft--;
		if (secondsLeft > 0) {
			timerView.setText(String.valueOf(secondsLeft));
			handler.postDelayed(this, 1000);
			return;
		}
		// The closed flag makes onAdEnded and onCloseClicked exclusive, so the controller gets
		// only one end report.
		if (!closed) {
			closed = true;
			controller.onAdEnded();
		}
		finish();
	}

	public void onClick(View v) {
		if (v == closeButton) {
			closeAd();
		} else {
			controller.onAdViewClick(v);
		}
	}

	private void closeAd() {
		// Removing the pending tick first keeps the countdown from reporting an end after the
		// close.
		handler.removeCallbacks(this);
		if (!closed) {
			closed = true;
			controller.onCloseClicked();
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no controller, the back key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && controller != null) {
			closeAd();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A tick left posted would otherwise run after destruction.
		handler.removeCallbacks(this);
		if (adView instanceof GifImageView) {
			((GifImageView) adView).releaseGif();
		} else if (adView instanceof WebView) {
			((WebView) adView).destroy();
		}
		// The notified flag allows a single finish notification, which carries argName from the
		// intent extras.
		if (controller != null && !notified) {
			notified = true;
			controller.notifyFinished(this, argName);
		}
		super.onDestroy();
	}
}
