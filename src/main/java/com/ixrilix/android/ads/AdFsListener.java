/*
 * Full-screen ad callbacks, set on AdEngine and handed to each controller it creates.
 */
package com.ixrilix.android.ads;

/**
 * 全屏广告的回调
 */
public interface AdFsListener {
	void onReceiveFullScreenAd();

	void onFailedToReceiveFullScreenAd();

	void onDisplayFullScreenAd();

	void onClickFs();

	void onStartFullScreenLandPage();

	void onEndFullScreenLandpage();
}
