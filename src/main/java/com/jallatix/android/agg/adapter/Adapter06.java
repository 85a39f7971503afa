/*
 * Connects one ad network to the aggregation layout, requesting either a full-screen ad or a
 * banner depending on the layout's size setting, and passing the network's callbacks back to the
 * base adapter. handle() reads the layout and activity from weak references and sets global
 * manager options. It then either starts the full-screen engine or builds a banner view sized from
 * adMaxWidth, and finally arms the request timer. Banner and full-screen callbacks report success,
 * failure and close to the base class, while both click callbacks share mIsBeClicked so only the
 * first click of either kind is tracked.
 */
package com.jallatix.android.agg.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Display;

import com.ixrilix.android.ads.AdBannerListener;
import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdFsListener;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.views.AdView;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageSize;

/**
 * Adapter for IxriLix that serves both banner and full-screen ads, listening for both kinds of
 * event itself.
 */
public class Adapter06 extends Adapter0 implements AdBannerListener, AdFsListener{

	public Adapter06(AdSageLayout adSageLayout, AdSageAggRation ration,
			String skey) {
		super(adSageLayout, ration, skey);
	}

	@Override
	public void handle() throws Exception{
		// 得到上下文对象
		AdSageLayout adSageLayout = (AdSageLayout) adLayoutReference.get();
		// The layout and activity come from weak references, and handle() uses them here without a
		// null check.
		Activity activity = adSageLayout.getActivityReference().get();
		AdSageSize viewSizeType = adSageLayout.getAdSageSize();
		// 参数设置.
		Display display = activity.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// The resolution string is width, "x", then height; a 720 by 1280 display gives
		// "720x1280".
		String resolution = screenWidth + "x" + screenHeight;
		// 必要参数的设置
		AdManager.setResolution(resolution);
		if(viewSizeType == AdSageSize.AdSageSize_Interstitial){
			AdManager.setFullScreenAdspaceId(ration.key); // 设置广告位id
			AdManager.setAdWindowBackgroundColor(0x666666);
			AdManager.setAdWindowBackgroundOpacity(170);
			AdManager.setFullScreenTimerTextColor(Color.WHITE);
			// The listener is attached before startFullScreenAd so the engine's callbacks reach
			// this adapter; the false argument requests a real ad rather than a test ad.
			AdEngine engine = AdEngine.initAdEngine(activity);
			engine.setAdFsListener(this);
			// true 为测试，false为真实展示
			engine.startFullScreenAd(false);
		}else{
			// 非必须设置。
			AdManager.setEnableLbs(true);
			AdManager.setAnimation(true);
			AdManager.setRefershinterval(AdManager.refreshOff);
			AdManager.setmLogShow(true);

			// The banner path picks the reference size for the view from the layout's size
			// setting.
			switch (viewSizeType) {
			case AdSageSize_Auto:
				// Auto picks the largest listed width that is not above adMaxWidth, so adMaxWidth
				// 600 falls in 540 to 639 and gives 540x84; below 320 no branch matches and the
				// earlier adWidth and adHeight are kept.
				if(adMaxWidth >= 320 && adMaxWidth < 480){
					adWidth = 320;
					adHeight = 50;
				}else if(adMaxWidth >= 480 && adMaxWidth < 540){
					adWidth = 480;
					adHeight = 72;
				}else if(adMaxWidth >= 540 && adMaxWidth < 640){
					adWidth = 540;
					adHeight = 84;
				}else if(adMaxWidth >= 640 && adMaxWidth < 720){
					adWidth = 640;
					adHeight = 100;
				}else if(adMaxWidth >= 720 && adMaxWidth < 800){
					adWidth = 720;
					adHeight = 102;
				}else if(adMaxWidth >= 800){
					adWidth = 800;
					adHeight = 120;
				}
				break;
			case AdSageSize_320X50:
				adWidth = 320;
				adHeight = 50;
				break;
			case AdSageSize_480X75:
				adWidth = 480;
				adHeight = 72;
				break;
			case AdSageSize_540X84:
				adWidth = 540;
				adHeight = 84;
				break;
			case AdSageSize_640X100:
				adWidth = 640;
				adHeight = 100;
				break;
			case AdSageSize_728X90:
				adWidth = 720;
				adHeight = 102;
				break;
			}
			// setAdReferenceSize needs the adWidth and adHeight chosen above, and both are set
			// before start() begins loading.
			adView = new AdView(activity, ration.key, false, true);
			((AdView)adView).setAdReferenceSize(adWidth, adHeight);
			((AdView)adView).setAdBannerListener(this);
			((AdView)adView).start();
		}
		
		// The timer is armed on both paths, after the request has been started.
		addRequestTimer();
	}
	
	@Override
	public void onReceiveAd(AdView view) {
		AdSageAggLog.d("AdChina获取成功 @[onReceiveAd]");
		// Base-class bookkeeping runs before listeners are notified of the received ad.
		super.onAdapterReceiveAd();
		notifyOnReceiveAd();
	}

	// 广告获取失败.
	@Override
	public void onFailedToReceiveAd(AdView view) {
		AdSageAggLog.d("AdChina获取失败 @[onFailedToReceiveAd]");
		super.onAdapterFailedToReceiveAd();
		// 插屏广告不需要移除view。
		AdSageLayout adSageLayout = (AdSageLayout) adLayoutReference.get();
		if(adSageLayout != null){
			if(adSageLayout.getAdSageSize() != AdSageSize.AdSageSize_Interstitial){
				adSageLayout.getHandler().post(
						new AdSageLayout.RemoveViewRunnable(adSageLayout, adView));
			}
		}
	}

	@Override
	public void onFailedToRefreshAd(AdView view) {
	}

	@Override
	public void onRefreshAd(AdView view) {
	}

	@Override
	public boolean OnRecvSms(AdView view, String sms) {
		return false;
	}

	private int adWidth;
	private int adHeight;

	@Override
	public void onClickBanner(AdView view) {
		AdSageLayout adSageLayout = (AdSageLayout) adLayoutReference.get();
		if (adSageLayout == null) {
			return;
		}
		Activity activity = adSageLayout.getActivityReference().get();
		if (activity == null) {
			return;
		}
		// The same flag is used by onClickFs, so only one click track is sent per adapter whatever
		// the ad kind; later clicks only log.
		if(!mIsBeClicked){
			trackOnClickAd();
			mIsBeClicked = true;
		}else{
			AdSageAggLog.d("广告被点击：去重，不发送track","Click");
		}
	}

	@Override
	public boolean hasViewSize(AdSageSize viewSizeType) {
		// Auto and interstitial are always accepted, and each fixed size only when adMaxWidth
		// equals its width, with 728X90 matching 720.
		boolean res = false;
		switch (viewSizeType) {
		case AdSageSize_Auto:
			res = true;
			break;
		case AdSageSize_320X50:
			if(adMaxWidth == 320){
				res = true;
			}
			break;
		case AdSageSize_480X75:
			if(adMaxWidth == 480){
				res = true;
			}
			break;
		case AdSageSize_540X84:
			if(adMaxWidth == 540){
				res = true;
			}
			break;
		case AdSageSize_640X100:
			if(adMaxWidth == 640){
				res = true;
			}
			break;
		case AdSageSize_728X90:
			if(adMaxWidth == 720){
				res = true;
			}
			break;
		case AdSageSize_Interstitial:
			res = true;
			break;
		default:
			res = false;
		}
		return res;
	}

	@Override
	protected void willDestroy() {
	}

	@Override
	public void onDisplayFullScreenAd() {
		onAdapterReceiveFullScreenAd();
	}

	@Override
	public void onEndFullScreenLandpage() {
		// Closing the full-screen landing page is reported to the base class as the full ad being
		// closed.
		super.notifyOnCloseFullAd();
	}

	@Override
	public void onFailedToReceiveFullScreenAd() {
		onAdapterFailedToReceiveFullScreenAd();
	}

	@Override
	public void onReceiveFullScreenAd() {
		// The full-screen ad is shown as soon as the engine reports it loaded.
		AdEngine.getAdEngine().showFullScreenAd(null);
	}

	@Override
	public void onStartFullScreenLandPage() {
	}

	@Override
	public void onClickFs() {
		AdSageLayout adSageLayout = (AdSageLayout) adLayoutReference.get();
		if (adSageLayout == null) {
			return;
		}
		Activity activity = adSageLayout.getActivityReference().get();
		if (activity == null) {
			return;
		}
		if(!mIsBeClicked){
			AdSageAggLog.d("广告被点击：在Adapter中处理","onClick");
			trackOnClickAd();
			mIsBeClicked = true;
		}else{
			AdSageAggLog.d("广告被点击：在Adapter中处理：去重，不发送track","onClick");
		}
	}
}
