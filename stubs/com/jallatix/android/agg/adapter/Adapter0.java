// Stand-in for the ad aggregator host program, which loads Adapter06; not this project's code.
package com.jallatix.android.agg.adapter;

import java.lang.ref.WeakReference;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageSize;

/**
 * Base of the aggregator's adapters: one adapter serves one layout with one ad network. It runs
 * the request timer and passes what the adapter reports on to the layout.
 */
public abstract class Adapter0 {

	/** A request with no answer after this long is reported as failed. */
	public static final long REQUEST_TIMEOUT_MS = 30000;

	protected final WeakReference<AdSageLayout> adLayoutReference;
	protected final AdSageAggRation ration;
	protected final String key;
	protected int adMaxWidth;
	protected View adView;
	protected boolean mIsBeClicked;

	private final Handler timerHandler = new Handler(Looper.getMainLooper());
	private volatile boolean requestDone = true;
	private final Runnable requestTimeout = new Runnable() {
		public void run() {
			if (requestDone) {
				return;
			}
			AdSageLayout layout = adLayoutReference.get();
			if (layout != null) {
				layout.record("timeout");
				if (layout.getAdSageSize() == AdSageSize.AdSageSize_Interstitial) {
					onAdapterFailedToReceiveFullScreenAd();
				} else {
					onAdapterFailedToReceiveAd();
				}
			}
			requestDone = true;
		}
	};

	public Adapter0(AdSageLayout adSageLayout, AdSageAggRation ration, String key) {
		this.adLayoutReference = new WeakReference<AdSageLayout>(adSageLayout);
		this.ration = ration;
		this.key = key;
		this.adMaxWidth = adSageLayout.getAdMaxWidth();
		adSageLayout.setAdapter(this);
	}

	/** Starts the ad request. */
	public abstract void handle() throws Exception;

	/** Whether this adapter can serve the given size. */
	public abstract boolean hasViewSize(AdSageSize viewSizeType);

	protected abstract void willDestroy();

	public void setAdMaxWidth(int adMaxWidth) {
		this.adMaxWidth = adMaxWidth;
	}

	/**
	 * Starts the request timer: unless received or failed is reported within
	 * REQUEST_TIMEOUT_MS, failed is reported to the layout.
	 */
	protected void addRequestTimer() {
		requestDone = false;
		timerHandler.removeCallbacks(requestTimeout);
		timerHandler.postDelayed(requestTimeout, REQUEST_TIMEOUT_MS);
	}

	private void endRequest() {
		requestDone = true;
		timerHandler.removeCallbacks(requestTimeout);
	}

	private void record(String event) {
		AdSageLayout layout = adLayoutReference.get();
		if (layout != null) {
			layout.record(event);
		} else {
			AdSageAggLog.d(event, "no layout");
		}
	}

	protected void onAdapterReceiveAd() {
		endRequest();
		record("received");
	}

	/** Tells the layout to show adView. */
	protected void notifyOnReceiveAd() {
		AdSageLayout layout = adLayoutReference.get();
		if (layout != null) {
			layout.showAdView(adView);
		}
	}

	protected void onAdapterFailedToReceiveAd() {
		endRequest();
		record("failed");
	}

	protected void trackOnClickAd() {
		record("clicked");
	}

	protected void onAdapterReceiveFullScreenAd() {
		endRequest();
		record("fullscreen received");
	}

	protected void onAdapterFailedToReceiveFullScreenAd() {
		endRequest();
		record("fullscreen failed");
	}

	protected void notifyOnCloseFullAd() {
		record("fullscreen closed");
	}
}
