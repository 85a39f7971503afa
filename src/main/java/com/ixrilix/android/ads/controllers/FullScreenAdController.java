/*
 * Runs the full-screen ad lifecycle through one shared controller. A background loop in runLoop
 * reads adState and moves between fetching an ad (onReceiveAd) and waiting to fetch again
 * (onRefreshAd). Results travel as numbered handler messages, which handleMessage turns into
 * listener callbacks and tracking sends. Image ads are downloaded once into AdConfig.IMG_CACHE_DIR
 * and recorded in imagePaths, which is saved to the private file ixrilixFSImgs.fc and reread
 * before each image fetch. HTML5 ads must answer HTTP 200 and are later loaded into an AdWebView
 * with cookies taken from extraParams. When an ad ends or is closed, a track is sent, the material
 * is reset and message 3 is posted so the loop fetches again.
 */
package com.ixrilix.android.ads.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ixrilix.android.ads.AdConfig;
import com.ixrilix.android.ads.AdFsListener;
import com.ixrilix.android.ads.AdFullScreenFinishListener;
import com.ixrilix.android.ads.AdHttpLoader;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdState;
import com.ixrilix.android.ads.AdType;
import com.ixrilix.android.ads.AsyncTasks;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.TrackReporter;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdMaterialCallback;
import com.ixrilix.android.ads.views.AdWebView;
import com.ixrilix.android.ads.views.FullScreenAdActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public final class FullScreenAdController extends BaseController {

	/**
	 * The single shared controller: create fills it, release clears it, and getInstance returns
	 * null before create or after release.
	 */
	private static FullScreenAdController instance = null;

	private AdFsListener listener;
	AdFullScreenFinishListener finishListener;

	public final AdFsListener getListener() {
		return this.listener;
	}

	public final void setListener(final AdFsListener listener) {
		this.listener = listener;
	}

	/**
	 * Maps each remote image URL to the absolute path of its cached copy; saveImgList writes it as
	 * "url|||path" lines and loadLocalFullScreenImgList reads them back.
	 */
	private HashMap imagePaths = new HashMap();
	/**
	 * Seconds onRefreshAd sleeps before the next fetch: set to 1 after a fetch and to 30 by a
	 * failure message, so a retry after a failure waits 30000 ms.
	 */
	private int refreshSeconds = 1;

	/**
	 * Current ad material; null, expired or an empty URL all count as no ad, which makes
	 * onReceiveAd fetch and makes showFullScreenAd finish at once.
	 */
	FullScreenAdMaterial adResponse;

	/**
	 * Holds caller args keyed by the random argName carried in the activity intent, so
	 * notifyFinished can hand the same arg back and then drop it.
	 */
	private HashMap pendingArgs = new HashMap();

	/**
	 * Limits the started and impression tracks to one round per received ad; onReceiveAd clears
	 * it.
	 */
	private boolean startedTrackSent = false;
	private boolean suspended = false;

	private FullScreenAdController(Context context) {
		super(context);
	}

	/**
	 * Only the first call's context is kept; later calls return the existing instance until
	 * release.
	 */
	public static FullScreenAdController create(Context context) {
		if (instance == null) {
			instance = new FullScreenAdController(context);
		}
		return instance;
	}

	public static FullScreenAdController getInstance() {
		return instance;
	}

	public static void release() {
		if (instance != null) {
			instance = null;
		}
	}

	public void setFinishListener(AdFullScreenFinishListener listener) {
		finishListener = listener;
	}

	/**
	 * The flag decides whether runLoop calls stopAds when it enters a refresh.
	 */
	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
		startAds();
	}

	public void showFullScreenAd(Object arg) {
		if (adLogger != null) {
			adLogger.debug(Utils.concatString("++ showFullScreenAd arg =", (arg == null ? "" : arg)));
		}
		// A fresh UUID per call keeps separate shows from sharing a pendingArgs entry; when arg is
		// null nothing is stored and notifyFinished later passes null.
		String argName = UUID.randomUUID().toString();
		if (arg != null) {
			pendingArgs.put(argName, arg);
		}
		try {
			// With no usable ad the finish listener is notified straight away and nothing is
			// shown.
			if (adResponse == null || adResponse.isExpired() || adResponse.getUrl().toString().length() <= 0) {
				notifyFinished(this.context, argName);
			} else {
				if (adType == AdType.EAdHTML5 || adType == AdType.EAdIHTML5) {
					Intent intent = new Intent();
					// Starting an activity from a context that is not an Activity requires a new
					// task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("ArgName", argName);
					intent.putExtra("mAdType", this.adTypeName.toString());
					intent.setClass(this.context, FullScreenAdActivity.class);
					this.context.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("ArgName", argName);
					intent.putExtra("mAdType", this.adTypeName.toString());
					intent.setClass(this.context, FullScreenAdActivity.class);
					this.context.startActivity(intent);
				}

			}
		} catch (Exception e) {
			// Any failure here becomes message 18, which clears the material and schedules a
			// refresh.
			String errorMsg = Utils.concatString("Exceptions in onReceiveFullScreenAd, err = ", e.toString());
			sendMessage(18, errorMsg);
			adLogger.debug(errorMsg);
			Log.e("AdSdkError", errorMsg);
		}
		if (adLogger != null) {
			adLogger.debug(Utils.concatString("-- showFullScreenAd arg =", (arg == null ? "" : arg)));
		}
	}

	public void showFullScreenAdImg(View webView, AdMaterialCallback cb) {
		adLogger.debug("++ showFullScreenAdImg");
		// Requires adResponse to be set, since its URL is read outside the try; localUrl is null
		// when the image was never cached.
		String localUrl = (String) imagePaths.get(adResponse.getUrl().toString());

		try {
			if (AdType.EAdJPG == adType) {
				AsyncTasks.execute(new LoadJpgTask(this, localUrl), new ShowJpgListener(this, webView, cb));

			} else if (AdType.EAdPNG == adType) {
				AsyncTasks.execute(new LoadPngTask(this, localUrl), new ShowPngListener(this, webView, cb));

			} else if (AdType.EAdGIF == adType) {
				AsyncTasks.execute(new LoadGifTask(this, localUrl), new ShowGifListener(this, webView, cb));

			} else if ((AdType.EAdHTML5 == adType)
					|| (AdType.EAdIHTML5 == adType)) {
				AdWebView adWebView = (AdWebView) webView;
				String url = adResponse.getUrl().toString();
                if (url.length() > 0) {
                    // Makes sure a query string exists so the extra parameters can always be
                    // joined with "&": "a.htm" becomes "a.htm?1=1&sensor=1&display=android", and
                    // "a.htm?x=2" becomes "a.htm?x=2&sensor=1&display=android". An empty URL is
                    // left untouched.
                    if (url.indexOf("?") == -1) {
                        url = url + "?1=1";
                    }
                    url += "&sensor=1&display=" + "android";
                }
                // Cookies are set for the final URL before loading it, so the first request
                // carries them.
                setCookies(url, extraParams);
				adWebView.loadUrl(url);

			} else {
				sendMessage(18, "Invalidate mAdModel");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		adLogger.debug("-- showFullScreenAdImg");
	}

    // Sets each "|||"-separated cookie for the url
    private void setCookies(String url, String extra) {
        String cookie;
        CookieManager cookieManager;

        // The pattern escapes the pipes so the split is on the literal "|||"; "a=1|||b=2" gives
        // two cookies. extra must not be null.
        String[] strArray = extra.split("\\|\\|\\|");

        for (int i = 0; i < strArray.length; i++) {
            cookie = strArray[i];
            CookieSyncManager.createInstance(context);
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Empty pieces are skipped, but the sync below still runs for them.
            if (cookie != null && cookie.length() > 0) {
                cookieManager.setCookie(url, cookie);
            }
            CookieSyncManager.getInstance().sync();
        }
    }

	@Override
	public void onAdLoaded() {
		// Message 17 makes handleMessage call onDisplayFullScreenAd and send the started track
		// once.
		sendMessage(17, "Displayd FullScreen Ad");
	}

	@Override
	protected void refreshAdSpaceId() {
		// Refills the existing buffer in place, so every holder of adSpaceId sees the new id.
		adSpaceId.setLength(0);
		adSpaceId.append(AdManager.getFullScreenAdspaceId());
	}

	@Override
	protected String getFcParams() {
		return readFcFile("ixrilixFSFC.fc");
	}

	private void downloadImg(String url) {
		InputStream is = null;
		OutputStream os = null;

		try {
			adLogger.debug(Utils.concatString("++ start to download FullScreen Img file", url));
			File filePath = new File(AdConfig.IMG_CACHE_DIR);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			// mkdirs can fail, so existence is checked again; without the directory the download
			// is skipped silently.
			if (!filePath.exists()) {
				return;
			}

			is = AdHttpLoader.openStream(url);

			// The name is the current time to the second plus "fsImg.tmp"; a file already using
			// that name is replaced.
			String fileName = Utils.getNowTime("yyyyMMddHHmmss");
			File file = new File(filePath, Utils.concatString(fileName, "fsImg.tmp"));
			if (file.exists()) {
				file.delete();
			}

			try {
				os = new FileOutputStream(file);

				byte[] buffer = new byte[16384];
				int readCount = 0;
				while ((readCount = is.read(buffer)) > 0) {
					os.write(buffer, 0, readCount);
				}

			} catch (Exception e) {
				// A partial file is removed and the error rethrown, so imagePaths never points at
				// an incomplete copy.
				if (file.exists()) {
					file.delete();
				}
				throw e;
			} finally {
				AdHttpLoader.closeStream(is);
				Utils.closeStream(os);
			}

			// The map is updated only after a full copy, and the whole map is then rewritten to
			// disk.
			imagePaths.put(url, file.getAbsolutePath());
			saveImgList();

		} catch (Exception e) {
			// Errors stop here, so callers carry on as if nothing was cached.
			String errorMsg = Utils.concatString("Failed to download FullScreen Img file, err = ", e.toString());
			adLogger.debug(errorMsg);
			Log.e("AdSdkError", errorMsg);
		}
	}

	@Override
	public void onAdError(String errorMessage) {
		// The error is handled on a background task with no completion listener.
		AsyncTasks.execute(new AdErrorTask(this, errorMessage), null);
	}

	/**
	 * Sends the started track, then in finally the impression track and the third-party
	 * impressions, so each step runs even when an earlier send throws.
	 */
	private void sendStartedTrack() {
		adLogger.debug("++ onSendFullScreenStartedTrack");

		try {
			TrackReporter.sendTrack(this.context, adTracker,
					this.adSpaceId.toString(), redirectUrl.toString(),
					"210", this.getMaParams());
			String urlString = Utils.concatString(redirectUrl.toString(), "210",
					",0,0,0",this.getMaParams());
			adLogger.debug(Utils.concatString("send FullScreenStartedTrack to ", urlString));

		} catch (Exception e) {
			String errorMsg = Utils.concatString("Exceptions in onSendFullScreenStartedTrack, err = ", e.toString());
			adLogger.debug(errorMsg);
			Log.e("AdSdkError", errorMsg);

		}finally {
			sendImpTrack();

			adLogger.debug("-- onSendFullScreenStartedTrack");
		}
	}

	private void sendImpTrack() {
		adLogger.debug("++ onSendFullScreenImpTrack");

		try {
			TrackReporter.sendTrack(this.context, adTracker,
					this.adSpaceId.toString(), redirectUrl.toString(),
					"2", this.getMaParams());
			String urlString = Utils.concatString(redirectUrl.toString(), "2",
					",0,0,0",this.getMaParams());
			adLogger.debug(Utils.concatString("send FullScreenImpTrack to ", urlString));

		} catch (Exception e) {
			String errorMsg = Utils.concatString("Exceptions in onSendFullScreenImpTrack, err = ", e.toString());
			adLogger.debug(errorMsg);
			Log.e("AdSdkError", errorMsg);

		}finally {
			sendThdImpTrack();

			adLogger.debug("-- onSendFullScreenImpTrack");
		}
	}

	private void sendThdImpTrack() {
		// Clears the fetch state before draining the list.
		setAdState(AdState.EIdle);

		int size = pendingUrls.size();

		adLogger.debug(Utils.concatString("++ onSendFullScreenThdImpTrack, Size of list is ", size));

		// Drains pendingUrls from the end, one URL per recursive call, so they go out in reverse
		// list order and the recursion is as deep as the list. Each URL is removed before it is
		// sent, so a failed send is not retried.
		if (size > 0) {
			try {
				String urlStr = (String) pendingUrls.get(size - 1);

				// Every occurrence of timeSpanTag becomes the current epoch milliseconds.
				urlStr = urlStr.replace(timeSpanTag, String.valueOf(System.currentTimeMillis()));

				pendingUrls.removeLast();

				TrackReporter.sendThirdPartyTrack(context, adTracker,
						this.adSpaceId.toString(), urlStr);

				adLogger.debug(Utils.concatString("send FullScreenThdImpTrack to ", urlStr));

			} catch (Exception e) {
				String errorMsg = Utils.concatString("Failed to onSendFullScreenThdImpTrack, err = ", e.toString());
				adLogger.debug(errorMsg);
				Log.e("AdSdkError", errorMsg);
			} finally {
				sendThdImpTrack();
			}
		}
		adLogger.debug("-- onSendFullScreenThdImpTrack");
	}

	private void sendThdClkTrack() {
		// Drains pendingAds the same way as sendThdImpTrack, last entry first, without touching
		// adState.
		int size = pendingAds.size();

		adLogger.debug(Utils.concatString("++ onSendFullScreenThdClkTrack, Size of list is ", size));

		if (size > 0) {
			try {
				String urlStr = (String) pendingAds.get(size - 1);
				urlStr = urlStr.replace(timeSpanTag, String.valueOf(System.currentTimeMillis()));

				pendingAds.removeLast();

				TrackReporter.sendThirdPartyTrack(context, adTracker, adSpaceId.toString(), urlStr);

				adLogger.debug(Utils.concatString("send FullScreenThdClkTrack to ", urlStr));

			} catch (Exception e) {
				String errorMsg = Utils.concatString("Failed to onSendFullScreenThdClkTrack, err = ", e.toString());
				adLogger.debug(errorMsg);
				Log.e("AdSdkError", errorMsg);
			} finally {
				sendThdClkTrack();

				adLogger.debug("-- onSendFullScreenThdClkTrack");
			}
		}
	}

	/**
	 * Handles posted messages: 17 calls onDisplayFullScreenAd, 18 calls
	 * onFailedToReceiveFullScreenAd, 19 calls onReceiveFullScreenAd, and 3 starts a refresh.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 17:
			if (listener != null) {
				try {
					listener.onDisplayFullScreenAd();
				} catch (Exception e) {
					this.adLogger.debug(e.toString());
				}
			}
			{
				// The flag is set afterwards, so repeated 17 messages for the same ad send the
				// tracks only once.
				if (!startedTrackSent) {
					this.sendStartedTrack();
				}
				startedTrackSent = true;
			}
			break;

		case 18:
			if (listener != null) {
				try {
					listener.onFailedToReceiveFullScreenAd();
				} catch (Exception e) {
					this.adLogger.debug(e.toString());
				}
			}
			// No break follows, so a failure runs on into case 3 and also sets ERefreshAd; the
			// loop then waits 30 seconds and fetches again.
			loadingFlag = false;
			adResponse = null;// a failed ad is not shown, and the next start fetches again
			refreshSeconds = 30;// wait longer before retrying after a failure

		case 3:
			setAdState(AdState.ERefreshAd);
			break;

		case 19:
			if (listener != null) {
				try {
					listener.onReceiveFullScreenAd();
				} catch (Exception e) {
					this.adLogger.debug(e.toString());
				}
			}
			break;

		default:
			break;
		}

		if (msg != null) {
			// Drops any queued messages with the same code, so several identical posts collapse
			// into the one just handled.
			handler.removeMessages(msg.what);
		}

		return true;
	}

	@Override
	public void runLoop(final LoopState loopState) {
		// Polls adState every 50 ms until stopped or asked to stop, and other states such as EIdle
		// just wait; the stop flags are not checked during onRefreshAd's sleep.
		while (!this.stopped && !loopState.stopRequested) {
			switch (adState) {
			case EReceiveAd:
				onReceiveAd();
				break;
			case ERefreshAd:
				// Only an unsuspended controller calls stopAds before the refresh delay.
				if (!this.suspended) {
					this.stopAds();
				}
				onRefreshAd();
				break;
			default:
				break;
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	private void onReceiveAd() {
		adLogger.debug("++ onReceiveFullScreenAd");
		// While the ad is still usable nothing changes, and the loop calls this again every 50 ms
		// until the ad expires or another state is set.
		if (adResponse == null || adResponse.isExpired() || adResponse.getUrl().length() <= 0) {

			InputStream is = null;
			// Set to idle first so the loop does not start a second fetch while this one runs.
			setAdState(AdState.EIdle);

			try {
				String urlStr = null;

				if (AdManager.getDebugMode()) {
					urlStr = buildAdRequestUrlAlt();

					// In debug mode a null alternative URL leaves the stream null when it is
					// passed to parseAdResponse.
					if (urlStr != null) {
						adLogger.debug(Utils.concatString("AdserverUrl:", urlStr));
						is = adTracker.request(AdConfig.testUrl, urlStr, adSpaceId.toString());
					}
				} else {
					urlStr = buildAdRequestUrl();

					adLogger.debug(Utils.concatString("AdserverUrl:", urlStr));
					is = adTracker.request("https://adserver.example/a.htm", urlStr, adSpaceId.toString());
				}

				// Extra params from the tracker's last request are later used by setCookies and
				// openBrowser.
				extraParams = adTracker.getExtraParams();

				parseAdResponse(is);

				// A new material is made only when the response carried a URL; otherwise the old
				// one stays.
				if (imgUrl.length() > 0) {
					adResponse = new FullScreenAdMaterial(this);
					adResponse.setUrl(imgUrl);
				}

				// Image ads reload the cache list first, so an image already on disk is not
				// downloaded again.
				if (AdType.EAdJPG == adType || AdType.EAdPNG == adType || AdType.EAdGIF == adType) {
					loadLocalFullScreenImgList();

					onGetImgMaterial();

				} else if ((AdType.EAdHTML5 == adType) || (AdType.EAdIHTML5 == adType)) {

					String url = imgUrl.toString();

					if (url == null || url.equals("")) {
						LogUtil.addLog("webView url is null");
						sendMessage(18, "url is null");
					} else {
						try {
							// The HTML5 page is probed once: only HTTP 200 posts message 19, while
							// any other code or an exception posts 18.
							URL webUrl = new URL(url);
							HttpURLConnection connection = (HttpURLConnection) webUrl.openConnection();
							int code = connection.getResponseCode();
							connection.disconnect();

							if (code != HttpURLConnection.HTTP_OK) {
								LogUtil.addLog("webView url is error");
								sendMessage(18, "url is wrong");
							} else {
								sendMessage(19, webUrl);
							}

						} catch (Exception e) {
							sendMessage(18, "url is wrong");
						}
					}

				} else {
					// Any other ad type ends in the catch, which posts message 18.
					throw new Exception("No ads meet the needs of targeting condition");
				}

				// Click tracking URLs go to pendingAds and impression URLs to pendingUrls, to be
				// drained on click and on display.
				Utils.splitTrackUrl(ctaUrl.toString(), pendingAds);
				Utils.splitTrackUrl(itemUrl.toString(), pendingUrls);

				// Returns to the short delay and allows a new round of started tracks.
				refreshSeconds = 1;
				startedTrackSent = false;
			} catch (Exception e) {
				String errorMsg = Utils.concatString("Exceptions in onReceiveFullScreenAd, err = No ads meet the needs of targeting condition");
				sendMessage(18, errorMsg);
				adLogger.debug(Utils.concatString(errorMsg, "=", e.toString()));
				LogUtil.addLog(Utils.concatString("onReceiveAd error =", e.toString()));
				Log.e("AdSdkError", errorMsg);
			} finally {
				// Closes the response stream on every path.
				AdHttpLoader.closeStream(is);

				adLogger.debug("-- onReceiveFullScreenAd");
			}
		}

	}

	private void loadLocalFullScreenImgList() {
		adLogger.debug("loadLocalFullScreenImgList");

		FileInputStream fis = null;
		InputStreamReader isr = null;

		try {
			// The file's byte length sizes the char buffer, and one read fills it. A missing file
			// makes openFileInput throw before the map is cleared, so the old entries stay.
			int fileSize = (int) context.getFileStreamPath("ixrilixFSImgs.fc").length();
			char[] buffer = new char[fileSize];

			fis = context.openFileInput("ixrilixFSImgs.fc");
			isr = new InputStreamReader(fis);
			isr.read(buffer);

			String line = new String(buffer);
			String splitFlag = "|||";
			String flag = "\n";
			String[] entries = line.split(flag);
			// Cleared before parsing, so an empty list leaves the map empty. For example, "K|||P"
			// finds the separator at index 1, giving key "K" and, from index 4, value "P".
			imagePaths.clear();

			// An entry without "|||" makes substring throw; the catch logs it and keeps the
			// entries read so far.
			for (String s : entries) {
				int index = s.indexOf(splitFlag);
				String key = s.substring(0, index);
				String value = s.substring(index + splitFlag.length());

				File file = new File(value);

				// An entry is kept only if its file exists and Utils.isCachedFileTimeout does not
				// flag its name.
				if (file.exists()) {
					if (!Utils.isCachedFileTimeout(file.getName())) {
						imagePaths.put(key, value);
					}
				}
			}

		} catch (Exception e) {
			adLogger.debug(Utils.concatString("Exceptions in loadLocalFullScreenImgList , err = ", e.toString()));
		} finally {
			try {
				if (isr != null) {
					isr.close();
				}
				if (fis != null) {
					fis.close();
				}

				// Runs even after a read failure and deletes cached files missing from the map,
				// which means all of them when the map is empty.
				cleanUnusedImages();
			} catch (IOException e) {
				adLogger.debug(Utils.concatString("Exceptions in loadLocalBannerImgList , err = ", e.toString()));
			}
		}
	}

	public void onAdEnded() {
		adLogger.debug("++ onFullScreenAdEnded");

		adLogger.debug("++ onSendFullScreenEndedTrack");
		// Stops further fetch work before reporting the end; message 3 then puts the loop back
		// into a refresh.
		setAdState(AdState.EIdle);
		try {
			TrackReporter.sendTrack(context, adTracker,
					adSpaceId.toString(), redirectUrl.toString(),
					"212", getMaParams());
			String urlString = Utils.concatString(redirectUrl.toString(), "212",
					",0,0,0",getMaParams());
			adLogger.debug(Utils.concatString("send FullScreenEndedTrack to ", urlString));

		} catch (Exception e) {
			String errorMsg = Utils.concatString("Exceptions in onSendFullScreenEndedTrack, err = ", e.toString());
			adLogger.debug(errorMsg);
			Log.e("AdSdkError", errorMsg);

		} finally {
			adLogger.debug("-- onSendFullScreenEndedTrack");
		}

		if (adResponse != null) {
			adResponse.reset();
		}

		// handleMessage turns 3 into ERefreshAd, so the loop waits refreshSeconds and fetches
		// again.
		sendMessage(3, "RefreshAd");

		adLogger.debug("-- onFullScreenAdEnded");
	}

	@Override
	public void onAdClick() {
		adLogger.debug("++ onClickFullScreenAd");

		// Open browser with clickUrl
		adLogger.debug(Utils.concatString("++ open ", this.clickUrl, " with browser"));
		// Opens the stored click URL with extraParams, then sends every pending click track.
		openBrowser(this.clickUrl.toString(), this.extraParams);
		// Open browser end
		adLogger.debug("-- open browser");

		sendThdClkTrack();

		adLogger.debug("-- onClickFullScreenAd");

		// The call is outside any try, so a listener exception reaches the caller; onAdViewClick
		// catches it.
		if (listener != null) {
			listener.onClickFs();
		}
	}

	@Override
	public void onAdClick(String url) {
		adLogger.debug("++ onClickFullScreenAd");

		// Open browser with the given url
		adLogger.debug(Utils.concatString("++ open ", this.clickUrl, " with browser"));
		openBrowser(url, this.extraParams);
		// Open browser end
		adLogger.debug("-- open browser");

		String clickUrlStr = clickUrl.toString();
		// The stored clickUrl is queued as a third-party click track; draining starts at the end,
		// so it is sent first.
		if (clickUrlStr.length() > 0) {
			pendingAds.add(clickUrlStr);
		}

		sendThdClkTrack();

		adLogger.debug("-- onClickFullScreenAd");

		if (listener != null) {
			listener.onClickFs();
		}
	}

	/**
	 * Works like onAdEnded with a different track code, but leaves adState unchanged.
	 */
	public void onCloseClicked() {
		this.adLogger.debug("++ onClickCloseButton");

		adLogger.debug("++ onSendFullScreenCloseTrack");
		try {
			TrackReporter.sendTrack(context, adTracker,
					adSpaceId.toString(), redirectUrl.toString(),
					"211", getMaParams());
			String urlString = Utils.concatString(redirectUrl.toString(), "211",
					",0,0,0",getMaParams());
		    adLogger.debug(Utils.concatString("send BtnClkTrack to ", urlString));

		} catch (Exception e) {
			String errorMsg = Utils.concatString("Exceptions in onSendFullScreenCloseTrack, err = ", e.toString());
			adLogger.debug(errorMsg);
			Log.e("AdSdkError", errorMsg);

		} finally {
			adLogger.debug("-- onSendFullScreenCloseTrack");
		}

		if (adResponse != null) {
			adResponse.reset();
		}

		sendMessage(3, "RefreshAd");

		this.adLogger.debug("-- onClickCloseButton");
	}

	@Override
	public void onAdViewClick(View view) {
		try {
			onAdClick();
		} catch (Exception e) {
			String ex = Utils.concatString("Failed to FullScreenAdActivity.onTouchEvent, err = ", e.toString());
			adLogger.debug(ex);
		}
	}

	/**
	 * Deletes every file in the cache directory whose absolute path is not a value in imagePaths.
	 */
	private void cleanUnusedImages() {
		File file = new File(AdConfig.IMG_CACHE_DIR);
		if (file.exists()) {
			File[] filePaths = file.listFiles();

			for (File f : filePaths) {
				String path = f.getAbsolutePath();
				if (!imagePaths.containsValue(path)) {
					f.delete();
				}
			}
		}
	}

	private void onGetImgMaterial() {
		adLogger.debug("++ onGetImgMaterial");
		// downloadImg catches its own errors, so message 19 is posted even when the image could
		// not be cached.
		setAdState(AdState.EIdle);

		try {
			String imgUrlStr = imgUrl.toString();

			if (AdType.EAdNONE != adType) {
				if (!imagePaths.containsKey(imgUrlStr)) {
					downloadImg(imgUrlStr);
					adLogger.debug("++ load remote fullscreen img");
				}
			}

			sendMessage(19, "Received FullScreen Ad");
		} catch (Exception e) {
			String errorMsg = Utils.concatString("Failed to get fullscreen ad material, err = ", e.toString());
			sendMessage(18, errorMsg);
			adLogger.debug(errorMsg);
			Log.e("AdSdkError", errorMsg);
		} finally {
			adLogger.debug(Utils.concatString("-- onGetImgMaterial, AdModel = ", adType));
		}
	}

	private void saveImgList() {
		adLogger.debug("saveLocalFullScreenImgList");
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		try {
			// MODE_PRIVATE overwrites the file, so each call rewrites the whole list.
			fos = context.openFileOutput("ixrilixFSImgs.fc", Context.MODE_PRIVATE);
			osw = new OutputStreamWriter(fos);

			// Each entry is written as "url|||path\n", the format loadLocalFullScreenImgList
			// splits; "K" and "P" give the line "K|||P".
			Iterator it = imagePaths.keySet().iterator();

			while (it.hasNext()) {
				String key = (String) it.next();
				osw.write(key);
				osw.write("|||");
				osw.write((String) imagePaths.get(key));
				osw.write("\n");
			}

			osw.flush();
		} catch (Exception e) {
			adLogger.debug(Utils.concatString("Exceptions in saveLocalFullScreenImgList, err = ", e.toString()));
		} finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Parses refreshTime as an int: "15" gives 15, while an empty or non-numeric value gives 0.
	 */
	public int getAdDuration() {
		int durationInt = 0;
		try {
			durationInt = Integer.valueOf(refreshTime.toString()).intValue();
		} catch (Exception e) {
		}

		return durationInt;
	}

	/**
	 * The arg is removed whether or not a finish listener exists; with no listener nothing else
	 * happens.
	 */
	public void notifyFinished(Context context, String argName) {
		Object arg = null;
		if (pendingArgs.containsKey(argName)) {
			arg = pendingArgs.get(argName);
			pendingArgs.remove(argName);
		}

		if (finishListener != null) {
			AsyncTasks.execute(new NotifyFinishTask(this), new NotifyFinishListener(this, context, arg));
		}
	}

	/**
	 * Sleeps refreshSeconds seconds (1 gives 1000 ms), then always switches to EReceiveAd, even if
	 * interrupted.
	 */
	private void onRefreshAd() {
		adLogger.debug("++ onRefreshAd");

		try {
			Thread.sleep(refreshSeconds * 1000);
		} catch (InterruptedException e) {
		} finally {
			setAdState(AdState.EReceiveAd);
		}
		adLogger.debug("-- onRefreshAd");
	}

}
