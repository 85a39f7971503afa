package com.ixrilix.android.ads;

import com.ixrilix.android.ads.views.AdView;

/**
 * 横幅广告的回调
 */
public interface AdBannerListener {
	/**
	 * Each callback gets its AdView, so one listener can serve several banners.
	 */
	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);

	void onRefreshAd(AdView adView);

	void onFailedToRefreshAd(AdView adView);

	void onClickBanner(AdView adView);

	/**
	 * @return true if the app handled the SMS itself
	 */
	boolean OnRecvSms(AdView adView, String sms);
}
