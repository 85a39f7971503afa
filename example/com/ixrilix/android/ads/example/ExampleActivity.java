/*
 * Builds a vertical screen with a 50 dip banner AdView and, below it, an aggregator layout filled
 * through Adapter06, then starts a full-screen ad request through AdEngine. The activity is its
 * own banner and full-screen listener, and it appends every callback it gets as a text line to
 * callbacks, which ExampleRun prints after the run. A full-screen ad is shown as soon as
 * onReceiveFullScreenAd arrives. The full-screen ad space is set in AdManager before
 * startFullScreenAd runs, so the request already has a space id when it starts.
 */
package com.ixrilix.android.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.ixrilix.android.ads.AdBannerListener;
import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdFsListener;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdView;
import com.jallatix.android.agg.adapter.Adapter06;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageSize;

import java.util.List;
import java.util.Vector;

/** An app with a banner AdView, a full-screen ad shown once received, and an aggregator banner through Adapter06. */
public class ExampleActivity extends Activity implements AdBannerListener, AdFsListener {
	/**
	 * A Vector, so every append is synchronized whatever thread a callback runs on, and the lines
	 * keep the order in which the callbacks ran.
	 */
	final List<String> callbacks = new Vector<String>();
	AdSageLayout aggregatorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);
		// Converted once and used for both ads; at density 2.0, 50 dip becomes 100 px.
		int bannerHeight = Utils.dip2px(this, 50);

		AdView banner = new AdView(this, "banner1", false, false);
		banner.setAdReferenceSize(320, 50);
		banner.setAdBannerListener(this);
		root.addView(banner, LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight);
		banner.start();

		AdManager.setFullScreenAdspaceId("fs1");
		AdEngine engine = AdEngine.initAdEngine(this);
		engine.setAdFsListener(this);
		engine.startFullScreenAd(false);

		aggregatorLayout = new AdSageLayout(this, AdSageSize.AdSageSize_320X50, 320);
		root.addView(aggregatorLayout, LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight);
		// A failing aggregator adapter is recorded as a callback line, so the banner and
		// full-screen parts still run.
		try {
			new Adapter06(aggregatorLayout, new AdSageAggRation("agg1"), "example").handle();
		} catch (Exception e) {
			callbacks.add("aggregator: " + e);
		}
	}

	public void onReceiveAd(AdView v) { callbacks.add("banner: onReceiveAd"); }
	public void onFailedToReceiveAd(AdView v) { callbacks.add("banner: onFailedToReceiveAd"); }
	public void onRefreshAd(AdView v) { callbacks.add("banner: onRefreshAd"); }
	public void onFailedToRefreshAd(AdView v) { callbacks.add("banner: onFailedToRefreshAd"); }
	public void onClickBanner(AdView v) { callbacks.add("banner: onClickBanner"); }
	public boolean OnRecvSms(AdView v, String sms) { callbacks.add("banner: OnRecvSms " + sms); return false; }

	public void onReceiveFullScreenAd() {
		callbacks.add("full-screen: onReceiveFullScreenAd");
		AdEngine.getAdEngine().showFullScreenAd("example");
	}
	public void onFailedToReceiveFullScreenAd() { callbacks.add("full-screen: onFailedToReceiveFullScreenAd"); }
	public void onDisplayFullScreenAd() { callbacks.add("full-screen: onDisplayFullScreenAd"); }
	public void onClickFs() { callbacks.add("full-screen: onClickFs"); }
	public void onStartFullScreenLandPage() { callbacks.add("full-screen: onStartFullScreenLandPage"); }
	public void onEndFullScreenLandpage() { callbacks.add("full-screen: onEndFullScreenLandpage"); }
}
