/*
 * Runs one banner ad slot. runLoop is a polling loop that requests an ad, parses it and resolves
 * image material through a local file cache. It then posts message 1 (success), 2 (failure) or 3
 * (refresh), and handleMessage turns these into listener callbacks and content on every registered
 * AdView. After display, onAdLoaded sends the impression track and drains the third-party
 * impression list, and only then schedules the next refresh, unless refreshing is off. Touches go
 * to the ad's click URL or, inside the configured button rectangle, to a download, SMS or call
 * action, each with its own tracking list. The image cache map is saved as key|||value lines in a
 * private file and reloaded before each image ad.
 */
package com.ixrilix.android.ads.controllers;

import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixrilix.android.ads.AdBannerListener;
import com.ixrilix.android.ads.AdConfig;
import com.ixrilix.android.ads.AdHttpLoader;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdState;
import com.ixrilix.android.ads.AdType;
import com.ixrilix.android.ads.AsyncTasks;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.TrackReporter;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class AdViewController extends BaseController
{
	/**
	 * Static and shared by every instance: setCurrentController sets it and release clears it,
	 * whichever controller calls release.
	 */
	public static AdViewController currentController = null;
	/**
	 * Raw list of AdView; addAdView keeps each view in it at most once, and every listed view gets
	 * the same content and listener callbacks.
	 */
	private LinkedList adViews = new LinkedList();
	/**
	 * May stay null; the message and click paths check it, and the SMS paths catch the exception a
	 * null listener causes.
	 */
	private AdBannerListener bannerListener;
	/**
	 * Set by the constructor or setAdSlot, and reaches requests only when refreshAdSpaceId copies
	 * it into adSpaceId.
	 */
	private String adSlot;
	
	public AdViewController(Context context)
	{
		super(context);
	}
	
	public AdViewController(Context context, String spaceID)
	{
		super(context);
		adSlot = spaceID;
	}
	
	/**
	 * Null is ignored; adding a view twice only sets its controller again.
	 */
	public final void addAdView(AdView view)
	{
		if(view == null) return;
		
		if(!adViews.contains(view)) adViews.add(view);
		
		view.setController(this);
	}
	
	/**
	 * stopAds runs whenever the list is empty after this call, even if the view was never
	 * registered.
	 */
	public final void removeAdView(AdView view)
	{
		if (view == null) return;

		if (adViews.contains(view))
		{
			adViews.remove(view);
		}

		if (adViews.size()== 0)
		{
			stopAds();
		}
	}
	
	/**
	 * mIsPaused becomes true only when no registered view is VISIBLE, which also holds for an
	 * empty list; this method never clears the flag, tryResume and onStop do.
	 */
	public final void tryPause()
	{
		int nVisible = 0;
		for (int i = 0; i < adViews.size(); ++i)
		{
			if(((AdView)adViews.get(i)).getVisibility() == View.VISIBLE)
				++nVisible;
		}
		if(nVisible <= 0) mIsPaused = true;
		LogUtil.addLog("tryPause  mIsPaused-->"+mIsPaused);
	}
	
	public final void tryResume()
	{
		mIsPaused = false;
		LogUtil.addLog("tryResume  mIsPaused-->"+mIsPaused);
	}
	
	/**
	 * While suspended, runLoop stays in EReceiveAd without requesting, like a pause; release lifts
	 * it.
	 */
	public final void suspend()
	{
		mIsSuspended = true;
	}
	
	public final void release()
	{
		mIsSuspended = false;
		currentController = null;
	}
	
	public final void setBannerListener(AdBannerListener listener)
	{
		bannerListener = listener;
	}
	
	/**
	 * Copies the slot into adSpaceId at once, so the next request and all tracks use the new id.
	 */
	public final void setAdSlot(String spaceID)
	{
		adSlot = spaceID;
		this.refreshAdSpaceId();
	}
	
	/**
	 * Both buffers are emptied and refilled in place rather than replaced.
	 */
	public final void setClickUrl(String clickURL)
	{
		clickUrl.setLength(0);
		clickUrl.append(clickURL);
		spType.setLength(0);
		spType.append("2");
	}
	
	/**
	 * Design size of the creative; onTouchEvent needs both nonzero to map the button area,
	 * otherwise no touch can hit the button.
	 */
	public final void setAdSize(int w, int h)
	{
		mADWidth = w;
		mADHeight = h;
	}
	
	private int mADWidth = 0;
	private int mADHeight = 0;
	private boolean mCanReceive = true;
	/**
	 * While true, runLoop leaves the state at EReceiveAd and retries on each tick until the flag
	 * clears.
	 */
	private boolean mIsPaused = false;
	private boolean mIsLoading = false;
	private boolean mIsSuspended = false;
	
	public static void setCurrentController(AdViewController adViewController) {
		currentController = adViewController;
	}

	//设置url请求的广告信息
	@Override
	protected final void refreshAdSpaceId()
	{
		// Emptied first so adSpaceId always equals adSlot exactly; a null adSlot appends the text
		// "null".
		adSpaceId.setLength(0);
		adSpaceId.append(adSlot);
	}
	  
	//读取FC文件内容
    @Override
    protected final String getFcParams()
    {
    	// The parameters are the content of the private file ixrilixFC.fc.
    	return readFcFile("ixrilixFC.fc");
    }
    
	private String downloadBannerImg(String imgUrl)
	{
		String localUrl = null;
		FileOutputStream fos = null;
		InputStream input = null;
		File file = null;
		try {
			LogUtil.addLog("开始下载素材 ");
			adLogger.log(Utils.concatString("++ start to download Banner Img file", imgUrl));
			File dir = new File(AdConfig.cacheDir);
			if (!dir.exists())
				dir.mkdirs();
			
			// Opened before the directory check; if the directory still does not exist, the stream
			// is closed further down without any file being written.
			input = AdHttpLoader.openStream(imgUrl);

			if (dir.exists()) {
				// banners loading in the same second must not share (and overwrite) one file
				file = File.createTempFile(Utils.getNowTime("yyyyMMddHHmmss"), "bnImg.tmp", dir);
				try {
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[16 * 1024];
					int count = 0;

					// Copies in 16 KB chunks until read reports end of stream.
					while ((count = input.read(buffer)) > 0)
						fos.write(buffer, 0, count);
				}
				catch (Exception e) {
					LogUtil.addLog("异常1  downLoadAndSaveImg------------------>");
					e.printStackTrace();

					// The partial file is removed so the cache never maps to a truncated image;
					// the rethrow reaches the outer catch, and the remote URL is returned.
					if (file.exists()) {
						file.delete();
					}

					throw e;
				}
				finally {
					Utils.closeStream(input);
					Utils.closeStream(fos);
					input = null;
					fos = null;
				}

				// Reached only after the full copy, so a cache entry always points at a complete
				// file.
				localUrl = "file://" + file.getAbsolutePath();
				bannerImgCache.put(imgUrl, "file://" + file.getAbsolutePath());
				saveLocalBannerImgList();
			}
			// Input still holds an open stream here only when the directory could not be created,
			// since the inner finally nulls it otherwise.
			Utils.closeStream(input);
		}
		catch (Exception e) {
			LogUtil.addLog("异常2 downLoadAndSaveImg------------------>");
			String logMessage = Utils.concatString("Failed to download Banner Img file, err = ", e.toString());
			adLogger.log(logMessage);
			Log.e("IxriLixError", logMessage);
		}

		if (localUrl == null) localUrl = imgUrl;
		return localUrl;
	}

	/**
	 * The impression track uses type "2" and redirectUrl. Whether it succeeds or throws, the
	 * finally block moves on to third-party impressions, whose empty-list branch schedules the
	 * next refresh.
	 */
	@Override
	public final void onAdLoaded()
	{	
		loadingFlag = true;
		LogUtil.addLog("onSendImpTrack");
		adLogger.log("++ onSendImpTrack");
		try
		{
			TrackReporter.sendTrack(context, adTracker, adSpaceId.toString(), redirectUrl.toString(),
				"2", getMaParams());
			adLogger.log(Utils.concatString("send ImpTrack to ", redirectUrl.toString()));
		}
		catch (Exception e)
		{
			String logMessage = Utils.concatString("Exceptions in onSendImpTrack, err = ", e.toString());
			adLogger.log(logMessage);
			Log.e("IxriLixError", logMessage);
		}
		finally
		{
			sendThirdImpTrack();
			adLogger.log("-- onSendImpTrack");
		}

		adLogger.log("-- onDisplayAd");
	}
	
	/**
	 * Error handling runs through AdErrorTask via AsyncTasks instead of on the caller's thread.
	 */
	@Override
	public final void onAdError(String logMessage)
	{
		AsyncTasks.execute(new AdErrorTask(this, logMessage), null);
	}

	//发送第三方展现汇报
	private void sendThirdImpTrack()
	{
		// Sends one URL per recursive call, last element first, replacing timeSpanTag with the
		// current milliseconds; a failed send is logged and recursion still goes on. Example: list
		// [a, b] sends b, then a, and the empty-list call posts message 3.
		final int size = pendingUrls.size();
		adLogger.log(Utils.concatString("++ onSendThdImpTrack, Size of list is ", size));
		
		if (size > 0) {
			try
			{
				final String url = ((String)pendingUrls.get(size - 1)).replace(timeSpanTag, String.valueOf(System.currentTimeMillis()));
				pendingUrls.removeLast();
				TrackReporter.sendThirdPartyTrack(context, adTracker, adSpaceId.toString(), url);
				adLogger.log(Utils.concatString("send ThdImpTrack to ", url));
			}
			catch (Exception e)
			{
				final String logMessage = Utils.concatString("Failed to onSendThdImpTrack, err = ", e.toString());
				adLogger.log(logMessage);
				Log.e("IxriLixError", logMessage);
				LogUtil.addLog("异常 发送第三方印象数");
			}
			finally {
				sendThirdImpTrack();
			}
		}else if (AdManager.refreshInterval!=AdManager.refreshOff){
			sendMessage(3, "RefreshAd");
		}
		 
		adLogger.log("-- onSendThdImpTrack");
	}
 
	//发送第三方点击汇报
	private void sendThirdClickTrack()
	{
		// Same last-first draining as the impression list, but an empty pendingAds schedules
		// nothing.
		final int size = pendingAds.size();
		adLogger.log(Utils.concatString("++ onSendThdClkTrack, Size of list is ", size));

		if (size > 0)
		{
			try
			{
				final String url = ((String)pendingAds.get(size - 1)).replace(timeSpanTag, String.valueOf(System.currentTimeMillis()));
				pendingAds.removeLast();
				TrackReporter.sendThirdPartyTrack(context, adTracker, adSpaceId.toString(), url);
				adLogger.log(Utils.concatString("send ThdClkTrack to ", url));
			}
			catch (Exception e)
			{
				final String logMessage = Utils.concatString("Failed to onSendThdClkTrack, err = ", e.toString());
				adLogger.log(logMessage);
				Log.e("IxriLixError", logMessage);
			}
			finally
			{
				sendThirdClickTrack();
				adLogger.log("-- onSendThdClkTrack");
			}
		}
	}

	//发送默认点击汇报
	private void sendBtnClickTrack()
	{
		
		adLogger.log("++ onSendBtnClkTrack");
		try
		{
			// Button click tracks use type "200"; the clickURL built after it only feeds the log
			// message.
			TrackReporter.sendTrack(context, adTracker, adSpaceId.toString(), redirectUrl.toString(), "200", getMaParams());
			
			String clickURL = Utils.concatString(redirectUrl, "200", ",0,0,0", getMaParams());
			adLogger.log(Utils.concatString("send BtnClkTrack to ", clickURL));
		}
		catch (Exception e)
		{
			final String logMessage = Utils.concatString("Exceptions in onSendBtnClkTrack, err = ", e.toString());
			adLogger.log(logMessage);
			Log.e("IxriLixError", logMessage);
		}
		finally
		{
			// 看有无默认点击监测
			Utils.splitTrackUrl(btnClickUrl.toString(), pendingTracks);
			sendBtnThirdClickTrack();
			adLogger.log("-- onSendBtnClkTrack");
		}
	}
	
	//发送默认点击第三方监测
	private void sendBtnThirdClickTrack()
	{
		// Drains pendingTracks last-first with the same time-stamp replacement and recursion as
		// the other track lists.
		final int size = pendingTracks.size();
		adLogger.log(Utils.concatString("++ onSendBtnThdClkTrack, Size of list is ", size));

		if (size > 0)
		{
			try
			{
				final String url = ((String)pendingTracks.get(size - 1)).replace(timeSpanTag, String.valueOf(System.currentTimeMillis()));
				pendingTracks.removeLast();
				TrackReporter.sendThirdPartyTrack(context, adTracker, adSpaceId.toString(), url);
				adLogger.log(Utils.concatString("send btnthdclktrack to ", url));				
			}
			catch (Exception e)
			{
				final String logMessage = Utils.concatString("Failed to onSendBtnThdClkTrack, err = ", e.toString());
				adLogger.log(logMessage);
				Log.e("IxriLixError", logMessage);
			}
			finally
			{
				sendBtnThirdClickTrack();
				adLogger.log("-- onSendBtnThdClkTrack");
			}
		}
	}
	
	//处理消息
	public boolean handleMessage(Message msg)
	{
		// Always returns true.
		boolean result = true;
		if (msg != null)
		{
			switch (msg.what)
			{
			// pendingFlag is set once an ad has been displayed, so later results count as
			// refreshes: each view gets onFailedToRefreshAd instead of onFailedToReceiveAd.
			case 2: //广告接收失败
				resetBuffers();
				if (bannerListener != null)
				{
					for (Iterator i = adViews.iterator(); i.hasNext(); )
					{
						AdView adView = (AdView)i.next();
						
						if (pendingFlag)
						{
							// Each callback has its own try, so one throwing listener call does
							// not skip the remaining views.
							try
							{
								bannerListener.onFailedToRefreshAd(adView);
							}
							catch (Exception e)
							{
								adLogger.log(e.toString());
							}
							continue;
						} 
						try
						{
							bannerListener.onFailedToReceiveAd(adView);
						} 
						catch (Exception e)
						{
							adLogger.log(e.toString());
						}
					}
				}
				loadingFlag = false;
				// The server's refreshTime is used only when the app has not set the interval; a
				// non-numeric value such as "" falls back to the default. Example: "30" gives 30,
				// which the refresh state sleeps as 30000 ms.
				try{
					if (!AdManager.refreshIntervalSet)
					AdManager.refreshInterval = Integer.valueOf(refreshTime.toString());
				}catch(NumberFormatException e){
					AdManager.refreshInterval = AdManager.defaultRefreshInterval;
				}
				// A failed receive waits out the refresh interval before the next request; with
				// refresh off the loop stays where it is.
				if (AdManager.refreshInterval!=AdManager.refreshOff){
					setAdState(AdState.ERefreshAd);
				}

				break;
			// Listeners are notified before the content is applied to the views.
			case 1: //广告接收成功
				if (bannerListener != null)
				{
					for (Iterator i = adViews.iterator(); i.hasNext(); ){
						AdView adView = (AdView)i.next();
						if (pendingFlag)
						{
							try
							{
								bannerListener.onRefreshAd(adView);
							}
							catch (Exception e)
							{
								adLogger.log(e.toString());
							}
							continue;
						}
						try
						{
							bannerListener.onReceiveAd(adView);
						}
						catch (Exception e)
						{
							adLogger.log(e.toString());
						}
					}
				}
					this.onDisplayAd(msg);

					break;
				// Posted after the last third-party impression track has been sent.
				case 3: //刷新广告
					setAdState(AdState.ERefreshAd);
					break;
			default:
				break;	
			} 
		}
		if (msg != null) {
			// Drops other queued messages of the same type, so several identical messages waiting
			// in the queue lead to one handling.
			handler.removeMessages(msg.what);
		}
		return result;
	}

	//展示广告
	private void onDisplayAd(Message msg)
	{
		// pendingFlag is set before the view check, so even a display with no views makes later
		// results count as refreshes.
		LogUtil.addLog("开始展示广告 mAdModel->" + adType);
		adLogger.log(Utils.concatString("++ onDisplayAd, mAdModel = ", adType));
		pendingFlag = true;
		if (adViews != null && adViews.size() != 0)
		{
			for (Iterator i = adViews.iterator(); i.hasNext(); )
			{
				AdView adView = (AdView)i.next();
				try
				{
					// Image types show msg.obj, the local or remote URL chosen in runLoop; HTML5
					// types take imgUrl together with extraParams.
					if (AdType.EAdJPG == adType || AdType.EAdPNG == adType || AdType.EAdGIF == adType)
						adView.setContent_image((String)msg.obj);
					else if (AdType.EAdHTML5 == adType)
						adView.setContent_html5(imgUrl.toString(), extraParams);
					else if (AdType.EAdIHTML5 == adType)
						adView.setContent_ihtml5(imgUrl.toString(), extraParams);
				}
				catch (Exception e)
				{
					Log.e("IxriLixError", Utils.concatString("Failed to DisplayAd, err = ", e.toString()));
					LogUtil.addLog("异常  onDisplayAd---------------->");
				}
			}
			LogUtil.addLog("结束展示图片 mAdModel->" + adType);
			// Tracking starts only when at least one view exists, after each view has been tried;
			// a view that throws is only logged.
			onAdLoaded();
			return;
		}
		// With no views, nothing is tracked and the loop goes straight to the refresh wait.
		adLogger.log(Utils.concatString("Failed to DisplayAd, err = ", "no AdView is visible"));
		loadingFlag = false;
		setAdState(AdState.ERefreshAd);
	}
	
	//图片广告加载及如果出现错误调用刷新新时
	@Override
	public final void runLoop(LoopState state)
	{
		// Poll period in ms; stop flags are checked once per tick, and a tick can take as long as
		// a whole request or refresh wait.
		int interval = 50;
		do {
			if (stopped || state.stopRequested) break;
		//检查现在状态的改变来决定采取什么动作
		switch (adState) {
		case EReceiveAd: //接收广告
			// Any blocking flag leaves the state at EReceiveAd, so the request starts on the first
			// tick after all of them clear.
			if (!mCanReceive || mIsPaused || mIsSuspended || mIsLoading)
				break;
			// The state is set to EIdle before the request, so a slow request is never started
			// twice; messages and onAdLoaded move the state on afterwards.
			LogUtil.addLog("开始接收 Time: " + LogUtil.getNowTime());
			LogUtil.addLog("开始 banner onReceiveAd ,本SDK版本号为" + "2.6.5");
			adLogger.log("++ onReceiveAd");
			
			//设置为空闲状态
			setAdState(AdState.EIdle);

			InputStream in = null;
			try
			{
				String param = null;
				// Debug mode uses the alternate builder and AdConfig.testUrl; if that builder
				// returns null, no request is made and parseAdResponse gets a null stream.
				if (AdManager.getDebugMode())
				{
					param = buildAdRequestUrlAlt();
					if (param != null)
					{
						LogUtil.addLog("请求地址-->" + AdConfig.testUrl);
						adLogger.log(Utils.concatString("AdserverUrl:", AdConfig.testUrl + "?" + param));
						// 刷新adSpaceId
						refreshAdSpaceId();
						in = adTracker.request(AdConfig.testUrl, param, adSpaceId.toString());
					}
				}
				else
				{
					LogUtil.addLog("请求地址-->" + "https://adserver.example/a.htm");
					param = buildAdRequestUrl();
					adLogger.log(Utils.concatString("AdserverUrl:", "https://adserver.example/a.htm?" + param));
					in = adTracker.request("https://adserver.example/a.htm", param, adSpaceId.toString());
				}

				// Read after the request; display and browser openings use these parameters.
				extraParams = adTracker.getExtraParams();
				parseAdResponse(in);
				// Only "0", compared without case, clears transparency; any other value leaves
				// transparent as it was.
				if (tsrTime.toString().equalsIgnoreCase("0"))
					transparent = false;
				
				try{
					if (!AdManager.refreshIntervalSet)
					AdManager.refreshInterval = Integer.valueOf(refreshTime.toString());
				}catch(NumberFormatException e){
					AdManager.refreshInterval = AdManager.defaultRefreshInterval;
				}
				LogUtil.addLog("刷新时间为-->" + AdManager.refreshInterval);
				
				if (AdType.EAdTXT == adType)
					sendMessage(1, textAd.toString());
				else if (AdType.EAdJPG == adType || AdType.EAdPNG == adType || AdType.EAdGIF == adType)
				{
					String url = null;
					// Reloading before the lookup lets images saved in earlier sessions be reused,
					// and it also deletes stale cache files.
					loadLocalBannerImgList();
					
					LogUtil.addLog("开始  得到素材onGetImgMaterial");
					adLogger.log("++ onGetImgMaterial");
					
					//设置为空闲状态
					setAdState(AdState.EIdle);

					try
					{
						url = imgUrl.toString();
						
						if (AdType.EAdNONE != adType && AdType.EAdTXT != adType)
						{
							// A cache miss downloads; a failed download returns the remote URL, so
							// only an empty imgUrl ends in message 2 below.
							if (!bannerImgCache.containsKey(url))
							{
								url = downloadBannerImg(url);
								adLogger.log("++ load remote banner img");
							}
							else
							{
								url = (String)bannerImgCache.get(url);
								adLogger.log("++ load local banner img");
							}
						}

						if (AdType.EAdJPG == adType)//图片是jpg
						{
							if (url != null && url.length() > 0)
								sendMessage(1, url);		
							else
								sendMessage(2, "JPG AdMaterial is null");// 图片加载失败
						}
						else if (AdType.EAdPNG == adType)//图片是PNG
						{
							if (url != null && url.length() > 0)
								sendMessage(1, url);
							else
								sendMessage(2, "PNG AdMaterial is null");// 图片加载失败
						}
						else if (AdType.EAdGIF == adType)
						{
							if (url != null && url.length() > 0)
								sendMessage(1, url);
							else
								sendMessage(2, "gif AdMaterial is null");// 图片加载失败
						}
					}catch (Exception e){

							LogUtil.addLog("异常  onGetImgMaterial------------------>");
						String errorMessage = Utils.concatString("Failed to get ad material, err = ", e.toString());
						if (errorMessage.contains("Null"))
							errorMessage = errorMessage + 1;
						sendMessage(2, errorMessage);
						adLogger.log(errorMessage);
						Log.e("IxriLixError", errorMessage);
					}

					finally
					{						
						LogUtil.addLog("结束  得到素材onGetImgMaterial");
						adLogger.log(Utils.concatString("-- onGetImgMaterial, AdModel = ", adType));
					}
				}
			else if (AdType.EAdHTML5 == adType || AdType.EAdIHTML5 == adType)
			{
				String url = imgUrl.toString();
				
				if (url == null || url.equals(""))
				{
					LogUtil.addLog("webView url is null");
					sendMessage(2, "url is null");//url空
				}
				else
				{
					try
					{		
						if (url.startsWith("file:///android_asset"))
						{
							sendMessage(1, url);
						}
						else
						{
							String host = url.equals("") ? "" :(new URL(url)).getHost();//得到主机取得主机地址
							if (host != null && host.length() > 0)
							{
								sendMessage(1, url);
							}
							else
							{
								LogUtil.addLog("webView url is error");
								sendMessage(2, "url is wrong");//url是不正确的
							}
						}
					}
					catch (Exception e)
					{
						LogUtil.addLog("webView url is error");
						sendMessage(2, "url is wrong");//url是不正确的
					}
				}
			}
				else
				{
					// Every other ad type counts as failure; the outer catch reports the fixed
					// targeting message rather than this exception's text.
					throw new Exception("No ads meet the needs of targeting condition");
				}

				//发送第三方监测
				Utils.splitTrackUrl(ctaUrl.toString(), pendingAds);//点击监测（可以多个）
				// Each source string may hold several URLs: impressions go to pendingUrls for
				// onAdLoaded, clicks to pendingAds and button clicks to pendingTracks.
				Utils.splitTrackUrl(itemUrl.toString(), pendingUrls);//展现监测（可以多个）
				Utils.splitTrackUrl(btnClickUrl.toString(), pendingTracks);//处理默认点击监测

			}
			catch (Exception e)
			{
				String logMessage = Utils.concatString("Exceptions in onReceiveAd, err = ", "No ads meet the needs of targeting condition");
				sendMessage(2, logMessage);
				adLogger.log(logMessage + "=" + e.toString());
				Log.e("IxriLixError", logMessage);
				LogUtil.addLog("onReceiveAd error =" + e.toString());
				// The buffers are cleared here too, although handleMessage clears them again for
				// message 2.
				resetBuffers();

			}
			finally
			{
				// Closes the stream whether the request succeeded or threw.
				AdHttpLoader.closeStream(in);
				
				adLogger.log("-- onReceiveAd");
				LogUtil.addLog("结束 banner onReceiveAd");
			}

			break;
		case ERefreshAd: //刷新时间
			adLogger.log("++ onRefreshAd");
			LogUtil.addLog("开始准备刷新banner");
			// Holds seconds. The sleep blocks the loop, so a stop request is seen only after the
			// wait; an interrupt ends the wait early but the state still returns to EReceiveAd in
			// finally.
			int sleepSeconds = AdManager.defaultRefreshInterval;
			try
			{
				sleepSeconds = AdManager.refreshInterval;

			}
			catch (Exception e)
			{
				sleepSeconds = AdManager.defaultRefreshInterval;
			}
			finally
			{
				try
				{
					Thread.sleep(sleepSeconds * 1000);
				}catch (Exception e1){
				}finally{
					// 设置接收广告模式
					setAdState(AdState.EReceiveAd);
					adLogger.log(Utils.concatString("-- onRefreshAd, delay = ", sleepSeconds));
					LogUtil.addLog("结束准备刷新banner");
				}

			}
			break;
		default:
			break;

		}
		try
		{
			Thread.sleep(interval);
		}
		catch (InterruptedException e)
		{
		}

		} while (true);
	}

	/**
	 * Opens clickUrl, refills pendingAds from ctaUrl and drains it, then calls onClickBanner for
	 * every non-null view; listeners hear of the click only after tracking.
	 */
	@Override
	public final void onAdClick()
	{
		LogUtil.addLog("开始点击 onClick");
		adLogger.log("++ onClick");

		openBannerBrowser(clickUrl.toString(), extraParams, this);

		adLogger.log("-- open browser");


		Utils.splitTrackUrl(ctaUrl.toString(), pendingAds);
		sendThirdClickTrack();

		adLogger.log("-- onClick");
		LogUtil.addLog("结束点击 onClick");

		if (adViews.size() > 0)
		{
			for (Iterator it = adViews.iterator(); it.hasNext(); )
			{
				AdView adView = (AdView)it.next();
				if (bannerListener != null && adView != null)
					bannerListener.onClickBanner(adView);
			}
		}
	}

	/**
	 * Opens the given URL only if it is non-empty, then queues clickUrl itself as a track target
	 * after the ctaUrl entries, so it is sent first. Example: ctaUrl splits to [a, b] and clickUrl
	 * is c, so the sends are c, b, a.
	 */
	@Override
	public final void onAdClick(String url)
	{
		LogUtil.addLog("开始点击 onClick");
		adLogger.log("++ onClick");

		if (url.length() > 0)
			openBannerBrowser(url, extraParams, this);

		adLogger.log("-- open browser");
		
		Utils.splitTrackUrl(ctaUrl.toString(), pendingAds);	

		url = clickUrl.toString();
		int size = 0;
		
		if (url.length() > 0)
			pendingAds.add(url);

		size = pendingAds.size();
		adLogger.log(Utils.concatString("++ onSendThdClkTrack, Size of list is ", size));

		if (size > 0)
		{
			try
			{
				url = ((String)pendingAds.get(size - 1)).replace(timeSpanTag, String.valueOf(System.currentTimeMillis()));
				pendingAds.removeLast();
				TrackReporter.sendThirdPartyTrack(context, adTracker, adSpaceId.toString(), url);
				adLogger.log(Utils.concatString("send ThdClkTrack to ", url));
			}
			catch (Exception e)
			{
				String errorMessage = Utils.concatString("Failed to onSendThdClkTrack, err = ", e.toString());
				adLogger.log(errorMessage);
				Log.e("IxriLixError", errorMessage);
			}
			finally
			{
				sendThirdClickTrack();
				adLogger.log("-- onSendThdClkTrack");
			}
		}

		adLogger.log("-- onClick");
		LogUtil.addLog("结束点击 onClick");

		if (adViews.size() > 0)
		{
			for (Iterator i = adViews.iterator(); i.hasNext(); )
			{
				AdView adView = (AdView)i.next();
				if (bannerListener != null && adView != null)
					bannerListener.onClickBanner(adView);
			}
		}
	}

	@Override
	public final void onAdViewClick(View btnView)
	{
		// Does nothing without a button type. Types compare without case, and an unknown type
		// sends the button tracks only.
		if ((btnType.toString()).length() > 0)
		{
			sendBtnClickTrack();		
		if (btnType.toString().equalsIgnoreCase("down"))
		{
			adLogger.log(Utils.concatString("++ open ", btnDownloadUrl, " with browser"));
			openBrowser(btnDownloadUrl.toString(), extraParams);
			adLogger.log("-- open browser");
		}
		else if (btnType.toString().equalsIgnoreCase("sms"))
		{
			boolean handled = false;
			try
			{
				// The listener's return value only decides a log line; the SMS is sent either way,
				// and a null listener throws here, is logged and still does not stop it.
				handled = bannerListener.OnRecvSms((AdView)btnView, Utils.concatString("SMS:", smsContent, " To:", smsNumber));
			}
			catch (Exception e1)
			{
				adLogger.log(e1.toString());
			}
			if (handled) adLogger.log(Utils.concatString("++ send sms to number ", smsNumber));

			sendSms(smsNumber.toString(), smsContent.toString());
			adLogger.log("-- send sms");
		}
		else if (btnType.toString().equalsIgnoreCase("call"))
		{
			adLogger.log(Utils.concatString("++ make call to number ", callNumber));
			makeCall(callNumber.toString());
			adLogger.log("-- make call");
		}
		}
	}
	//触摸屏监听
	public final void onTouchEvent(AdView adView,MotionEvent event)
	{
		// No action type is checked; every event passed in is handled as a tap.
		float x = event.getX();
		float y = event.getY();
		try
		{
			Rect rt = null;
			if (btnType.length() > 0)
			{
				// Button position and size are percentages of the creative, so "80" becomes 0.8; a
				// non-numeric value throws into the final catch and the touch does nothing.
				float ratioX = Float.valueOf(btnX.toString()) / 100.0F;
				float ratioY = Float.valueOf(btnY.toString()) / 100.0F;
				float ratioW = Float.valueOf(btnWidth.toString()) / 100.0F;
				float ratioH = Float.valueOf(btnHeight.toString()) / 100.0F;

				int absW = 0;
				int absH = 0;
				int absX = 0;
				int absY = 0;
				int actW = adView.getWidth();
				int actH = adView.getHeight();				

				if (adView.getWidth() != 0 && adView.getHeight() != 0 && mADWidth != 0 && mADHeight != 0)
				{
					// Fits the creative inside the view while keeping its aspect ratio, centered
					// on the free axis. Example: view 600x100 with ad 640x100 takes the else
					// branch: width 600, height round(93.75)=94, top offset 3. A button at
					// 80,0,20,100 becomes Rect(480, 3, 600, 97), so a touch at (500, 50) hits it.
					if (actW * 1.0D / actH > mADWidth * 1.0D / mADHeight)
					{
						absH = actH;
						absW = (int)Math.round(actH * 1.0D / mADHeight * mADWidth);
						absX = (int)Math.round((actW - absW) / 2.0D);
						absY = 0;

					}
					else
					{
						absW = actW;
						absH = (int)Math.round(actW * 1.0D / mADWidth * mADHeight);
						absX = 0;
						absY = (int)Math.round((actH - absH) / 2.0D);

					}
					absX += Math.round(absW * ratioX);
					absY += Math.round(absH * ratioY);
					absW = Math.round(absW * ratioW);
					absH = Math.round(absH * ratioH);
					
					rt = new Rect(absX, absY, absX + absW, absY + absH);
				}
				else rt = new Rect(0, 0, 0, 0);

				if (rt.contains((int)x, (int)y))
				{
					sendBtnClickTrack();		
					if (btnType.toString().equalsIgnoreCase("down"))
					{
						adLogger.log(Utils.concatString("++ open ", btnDownloadUrl, " with browser"));
						openBrowser(btnDownloadUrl.toString(), extraParams);
						adLogger.log("-- open browser");
					}
					else if (btnType.toString().equalsIgnoreCase("sms"))
					{
						boolean handled = false;
						try
						{
							handled = bannerListener.OnRecvSms(adView, Utils.concatString("SMS:", smsContent, " To:", smsNumber));
						}
						catch (Exception e1)
						{
							adLogger.log(e1.toString());
						}
						if (handled) adLogger.log(Utils.concatString("++ send sms to number ", smsNumber));

						sendSms(smsNumber.toString(), smsContent.toString());
						adLogger.log("-- send sms");
					}
					else if (btnType.toString().equalsIgnoreCase("call"))
					{
						adLogger.log(Utils.concatString("++ make call to number ", callNumber));
						makeCall(callNumber.toString());
						adLogger.log("-- make call");
					}
				}
				else onAdClick();
			}
			else onAdClick();
		}catch (Exception e){
			String errorMessage = Utils.concatString("Failed to AdView.onTouchEvent, err = ", e.toString());
			adLogger.log(errorMessage);
		}
	}

	private HashMap bannerImgCache = new HashMap();
	
	/**
	 * Files the map references are kept whatever their age; age is judged from the file name by
	 * Utils.isCachedFileTimeout.
	 */
	private void cleanStaleImgFiles()
	{
		File dir = new File(AdConfig.cacheDir);
		if (dir.exists())
		{
			File files[] = dir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				// unlisted but fresh: maybe another banner's image that its list does not hold yet
				if (!bannerImgCache.containsValue("file://" + file.getAbsolutePath()) && Utils.isCachedFileTimeout(file.getName()))
				{
					file.delete();
				}
			}
		}
	}
	
	private void loadLocalBannerImgList()
	{
		adLogger.log("loadLocalBannerImgList");
		
		FileInputStream in = null;
		InputStreamReader read = null;
		
		try
		{
			String file = "ixrilixBNImgs.fc";
			int len = (int)context.getFileStreamPath(file).length();
			char buf[] = new char[len];
			in = context.openFileInput(file);
			read = new InputStreamReader(in);
			read.read(buf);//buf到文件的最大长度字符数组 ，read读   in输入流
	
			String content = new String(buf);
			// Cleared only after the read succeeded, so a missing file leaves the in-memory
			// entries as they were.
			bannerImgCache.clear();
	
			String pairs[] = content.split("\n");
	
			int count = pairs.length;
			for (int index = 0; index < count; index++)
			{
				String pair = pairs[index];
				int charPos = pair.indexOf("|||");
				String key = pair.substring(0, charPos);
				pair = pair.substring(charPos + 3).replace("file://", "");
				File imgFile = new File(pair);
				if (imgFile.exists() && !Utils.isCachedFileTimeout(imgFile.getName()))
				{
					bannerImgCache.put(key, "file://" + pair);
				}
			}
		}
		catch (Exception e)
		{
			adLogger.log(Utils.concatString("Exceptions in loadLocalBannerImgList , err = ", e.toString()));
		}
		finally
		{
			try
			{
				if (read != null)
					read.close();
				if(in != null)
					in.close();
				// Runs even when reading failed, so stale files are removed on every call.
				cleanStaleImgFiles();
			}
			catch (IOException e)
			{
				adLogger.log(Utils.concatString("Exceptions in loadLocalBannerImgList , err = ", e.toString()));
			}
		}

	}

	private void saveLocalBannerImgList()
	{
		adLogger.log("saveLocalBannerImgList");
		
		FileOutputStream out = null;
		OutputStreamWriter write = null;
		try
		{
			// MODE_PRIVATE replaces the whole file; the list is rewritten from the full map each
			// time.
			out = context.openFileOutput("ixrilixBNImgs.fc", Context.MODE_PRIVATE);
			write = new OutputStreamWriter(out);

			String key;
			String val;
			// The loop update writes the newline, so each key|||value pair ends with one, matching
			// the line split in loadLocalBannerImgList; an empty map writes an empty file.
			for (Iterator iterKeys = bannerImgCache.keySet().iterator(); iterKeys.hasNext(); write.write("\n"))
			{
				key = (String)iterKeys.next();
				write.write(key);
				write.write("|||");
				val = (String)bannerImgCache.get(key);
				write.write(val);
			}

			write.flush();
		}
		catch (Exception e)
		{
			adLogger.log(Utils.concatString("Exceptions in saveLocalBannerImgList, err = ", e.toString()));
		}
		finally
		{
			try{
				if (write != null)
					write.close();
				if (out != null) {
					out.close();
				}
			}
			catch(IOException e){}
		}
	}

	@Override
	protected final void onStop()
	{
		// Only the pause flag is reset, so a restarted loop does not wait for tryResume.
		mIsPaused = false;
	}
}
