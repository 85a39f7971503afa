/*
 * A LinearLayout banner that holds one full-size ContentView and delegates ad loading, clicks,
 * touches and pause/resume to an AdViewController. The controller comes from setController, from
 * the adspace_id, autoStart and log XML attributes, or from the four-argument constructor.
 * setAdSpaceId, setAdBannerListener and start also create one lazily when none exists. The
 * setContent_ methods forward image, HTML5 and ihtml5 content to the ContentView. Window
 * visibility changes pause and resume the controller, remembering whether the view was visible.
 */
package com.ixrilix.android.ads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.ixrilix.android.ads.AdBannerListener;
import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.controllers.AdViewController;

/**
 * 实现广告的展示和广告的更新以及用户和广告的交互
 * 
 */
public class AdView extends LinearLayout implements OnClickListener {
	/**
	 * Reference size from setAdReferenceSize, handed to the controller by startBannerAd and start.
	 * It stays zero until set.
	 */
	private int aWidth = 0;
	private int aHeight = 0;
	private AdViewController mAdViewController;
	/** 不同广告类型的容器 */
	private ContentView mContentView = null;
	/**
	 * The view's own visibility recorded when its window went GONE; only VISIBLE leads to a
	 * restore and resume later.
	 */
	private int mOriginVisibility = View.GONE;

	public AdView(Context context) {
		super(context);
		initView(context);
	}

	public AdView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initView(context);
		loadAdAttributes(context, attributeSet);
	}

	/**
	 * Starts the banner at once when adId is non-empty. The reference size is still zero at this
	 * point.
	 */
	public AdView(Context context, String adId, boolean autoStart,
			boolean log) {
		super(context);
		initView(context);
		startBannerAd(context, adId, autoStart, log);
	}

	public void setAdSpaceId(String id) {
		if (mAdViewController == null) {
			mAdViewController = new AdViewController(getContext());
		}
		mAdViewController.setAdSlot(id);
	}

	public void setAdBannerListener(AdBannerListener bannerListener) {
		if (mAdViewController == null) {
			mAdViewController = new AdViewController(getContext());
		}
		mAdViewController.setBannerListener(bannerListener);
	}

	// 初始化配置文件
	private void loadAdAttributes(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		// A null namespace matches only attributes written without a prefix.
		String adId = attrs.getAttributeValue(null, "adspace_id");
		boolean autoStart = attrs.getAttributeBooleanValue(null, "autoStart", false);
		boolean log = attrs.getAttributeBooleanValue(null, "log", false);
		startBannerAd(context, adId, autoStart, log);
	}

	private void startBannerAd(Context context, String adId, boolean autoStart,
			boolean log) {
		// A null or empty id leaves the view without a started controller.
		if (adId == null || adId.length() <= 0) {
			return;
		}

		setAdSpaceId(adId);
		AdManager.setLogMode(log);

		// Replaces whatever controller setAdSpaceId just created or updated with a new one built
		// for this id.
		mAdViewController = new AdViewController(context, adId);
		mAdViewController.setAdWidth(aWidth);
		mAdViewController.setAdHeight(aHeight);
		mAdViewController.addAdView(this);

		if (autoStart) {
			mAdViewController.startAds();
		}

	}

	private void initView(Context context) {
		// The engine is initialized before the content view is built. Clicks on the content view
		// come back to onClick.
		AdEngine.initAdEngine(getContext());
		mContentView = new ContentView(context, this);
		mContentView.setOnClickListener(this);
		addView(mContentView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		mContentView.setGravity(Gravity.CENTER);
	}

	/**
	 * 通过广告应用程序设定和控制广告的显示
	 * 
	 * @param adViewController
	 */
	public void setController(AdViewController adViewController) {
		this.mAdViewController = adViewController;
		mContentView.setController(adViewController);
	}

	/**
	 * 
	 * 通过广告应用程序设定广告的背景色
	 * 
	 * @param arg
	 *            颜色值
	 */
	public void setBackgroundColor(int arg) {
		if (mContentView != null) {
			mContentView.setBackgroundColor(arg);
		}
	}

	public void start() {
		if (mAdViewController == null) {
			mAdViewController = new AdViewController(getContext());
		}
		mAdViewController.setAdWidth(aWidth);
		mAdViewController.setAdHeight(aHeight);
		mAdViewController.addAdView(this);
		mAdViewController.startAds();
	}

	public void stop() {
		if (mAdViewController != null) {
			mAdViewController.stopAds();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only ACTION_DOWN is forwarded. Returning true for every event keeps the rest of the
		// gesture coming to this view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mAdViewController != null)
				mAdViewController.onTouchEvent(this, event);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (mAdViewController != null) {
			mAdViewController.onAdClick();
		}
	}

	/**
	 * 通过广告应用程序设定图片广告
	 * 
	 * @param url
	 *            图片来自网址
	 */
	public void setContent_image(String url) {
		if (mContentView != null) {
			mContentView.setImageContent(url);
		}
	}

	/**
	 * 通过广告应用程序设定h5广告
	 * 
	 * @param html5
	 * @param cookies
	 */
	public void setContent_html5(String html5, String cookies) {

		if (mContentView != null) {
			mContentView.setHtml5Content(html5, cookies);
		}

	}

	/**
	 * 通过广告应用程序设定 ihtml5广告
	 * 
	 * @param html5
	 * @param cookies
	 *            广告的 "|||" 分隔的 cookie
	 */
	public void setContent_ihtml5(String html5, String cookies) {

		if (mContentView != null) {
			mContentView.setIhtml5Content(html5, cookies);
		}
	}

	/**
	 * 通过广告应用程序设广告的宽和高
	 * 
	 * @param width
	 *            广告的宽
	 * @param height
	 *            广告的高
	 */
	public void setAdReferenceSize(int width, int height) {
		aWidth = width;
		aHeight = height;
	}

	@Override
	protected void onDetachedFromWindow() {
		LogUtil.addLog("AdView onDetachedFromWindow");
		super.onDetachedFromWindow();
		if (mAdViewController != null) {
			// Unregisters this view from its controller once it leaves the window.
			mAdViewController.removeAdView(this);
		}

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Without a controller nothing is recorded, so a later VISIBLE does nothing either.
		if (mAdViewController == null) {
			return;
		}

		if (visibility == VISIBLE) {
			if (mOriginVisibility == View.VISIBLE) {
				this.setVisibility(View.VISIBLE);
				mAdViewController.tryResume();
			}
		} else if (visibility == GONE) {
			// If the view was already hidden, that state is kept and no pause is sent. If it was
			// visible, it is hidden as INVISIBLE and paused, then restored and resumed when the
			// window becomes VISIBLE again. Window INVISIBLE changes are ignored.
			if (this.getVisibility() != View.VISIBLE) {
				mOriginVisibility = this.getVisibility();
			} else {
				mOriginVisibility = View.VISIBLE;
				this.setVisibility(View.INVISIBLE);
				mAdViewController.tryPause();
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}
}
