/*
 * Turns an ad server's gzip JSON reply into a set of reusable StringBuffer fields and an AdType,
 * and builds the query strings for the next ad request from device, app, location and size data.
 * Every ad field is filled with append, so resetBuffers must run before each parse. The "fc" value
 * from a reply is written to a private file named by readFcFile, so a subclass's getFcParams can
 * send it back with the next request. startAds starts a per-controller LoopState thread plus
 * shared LBS and locator threads kept in AdConfig, and stopAds only flags the loop thread.
 * Messages posted through sendMessage reach handleMessage, which a concrete subclass must supply
 * because the class is abstract and implements Handler.Callback. Static helpers POST to an LBS
 * endpoint to report location (type 1) or fetch its refresh time and GPS flag (type 2).
 */
package com.ixrilix.android.ads.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.ixrilix.android.ads.AdConfig;
import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdHttpLoader;
import com.ixrilix.android.ads.AdLogger;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdState;
import com.ixrilix.android.ads.AdType;
import com.ixrilix.android.ads.Gender;
import com.ixrilix.android.ads.LbsData;
import com.ixrilix.android.ads.LbsLocator;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdBrowserView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告内容获取，解析和请求发送
 * 
 */
public abstract class BaseController implements Handler.Callback {
	// 广告状态
	protected AdState adState = AdState.EReceiveAd;
	// 广告类型
	protected AdType adType = AdType.EAdNONE;
	// 获取的广告信息：版本号
	protected StringBuffer adVersion = new StringBuffer();
	// 广告类型(文字，图片，多媒体视频)
	protected StringBuffer adTypeName = new StringBuffer();
	// 图片宽度
	protected StringBuffer imgWidth = new StringBuffer();
	// 图片高度
	protected StringBuffer imgHeight = new StringBuffer();
	// 点击URL
	protected StringBuffer clickUrl = new StringBuffer();
	// 下载URL
	protected StringBuffer redirectUrl = new StringBuffer();
	/**
	 * Filled by parseAdResponse from the JSON keys itu, ctu, fc and rt. fcParams is also the text
	 * that saveFcFile writes to disk after a successful parse.
	 */
	protected StringBuffer itemUrl = new StringBuffer();
	protected StringBuffer ctaUrl = new StringBuffer();
	protected StringBuffer fcParams = new StringBuffer();
	protected StringBuffer refreshTime = new StringBuffer();
	// 预留功能
	protected StringBuffer adSa = new StringBuffer();
	// 预留功能
	protected StringBuffer adSc = new StringBuffer();
	// 预留功能
	protected StringBuffer spType = new StringBuffer();
	// 广告图片URL
	protected StringBuffer imgUrl = new StringBuffer();
	// 广告文字
	protected StringBuffer textAd = new StringBuffer();
	/*
	 * 广告按钮 类型，坐标，大小
	 */
	protected StringBuffer btnType = new StringBuffer();
	/**
	 * Filled from the x, y, w and h keys of the reply's "btn" object, and left empty when the
	 * reply has no such object.
	 */
	protected StringBuffer btnX = new StringBuffer();
	protected StringBuffer btnY = new StringBuffer();
	protected StringBuffer btnWidth = new StringBuffer();
	protected StringBuffer btnHeight = new StringBuffer();
	// 点击按钮后的url,download的url
	protected StringBuffer btnClickUrl = new StringBuffer();
	/**
	 * Taken from the "down" key of the "btn" object.
	 */
	protected StringBuffer btnDownloadUrl = new StringBuffer();
	// sms的数据
	protected StringBuffer smsNumber = new StringBuffer();
	/**
	 * Taken from "smsc" in the "btn" object, next to the number from "smsn".
	 */
	protected StringBuffer smsContent = new StringBuffer();
	// call的数据
	protected StringBuffer callNumber = new StringBuffer();
	// 全屏广告信息
	protected StringBuffer fsUrl = new StringBuffer();
	protected StringBuffer fsClickUrl = new StringBuffer();
	protected StringBuffer fsImpressionUrl = new StringBuffer();
	protected StringBuffer fsClickTrack = new StringBuffer();
	// 视频广告
	protected StringBuffer videoUrl = new StringBuffer();
	/**
	 * Taken from the reply keys st, et, ct and tsr, next to the video URL from "vdu".
	 */
	protected StringBuffer startTime = new StringBuffer();
	protected StringBuffer endTime = new StringBuffer();
	protected StringBuffer ctTime = new StringBuffer();
	protected StringBuffer tsrTime = new StringBuffer();
	// app的包名
	protected StringBuffer packageName = new StringBuffer();

	/**
	 * startAds returns early while started is true, and stopAds sets stopped before it clears
	 * started.
	 */
	protected boolean started = false;
	protected boolean stopped = false;

	/**
	 * Used to read and write private files, look up the package name, start activities and query
	 * network type, so it must be non-null for nearly every method.
	 */
	protected Context context;

	// 机器唯一识别码
	protected StringBuffer deviceId = new StringBuffer();
	// 机器唯一识别码的类型（2为IMEI，0为MAC地址或空）
	protected StringBuffer deviceIdType = new StringBuffer();
	// 机器型号
	protected StringBuffer deviceModel = new StringBuffer();
	// 操作系统
	protected StringBuffer deviceOs = new StringBuffer();
	// 广告位id
	protected StringBuffer adSpaceId = new StringBuffer();

	/**
	 * Both flags are set to false by startAds and by stopAds. resetBuffers empties the three raw
	 * lists on every parse.
	 */
	protected boolean loadingFlag = false;
	protected boolean pendingFlag = false;
	protected LinkedList pendingAds = new LinkedList();
	protected LinkedList pendingUrls = new LinkedList();
	protected LinkedList pendingTracks = new LinkedList();

	/**
	 * A new LoopState is made on each startAds. stopAds sets its stopRequested flag and drops the
	 * reference only if the thread is still alive.
	 */
	protected LoopState refreshThread;
	/**
	 * Handed to the shared LbsLocator when startAds creates one.
	 */
	protected AdHttpLoader adTracker = null;
	/**
	 * Created in the constructor with this as callback, so the constructor must run on a thread
	 * that has a Looper, and messages are delivered on that thread.
	 */
	protected Handler handler;

	// adLogger用来输出调试信息
	protected AdLogger adLogger;

	/**
	 * Set by requestLbsConfig from the "gps" key (0 means true). startLocationRequest uses it to
	 * pick the third-party or the default location thread.
	 */
	protected boolean gpsSupported = false;

	/**
	 * Sent as the aw and ah request parameters, and stay 0 until setAdWidth and setAdHeight are
	 * called.
	 */
	private int adWidth = 0;
	private int adHeight = 0;

	protected final String timeSpanTag = ".time_span.";

	/**
	 * 是否透明
	 */
	protected boolean transparent = true;

	/**
	 * 额外参数
	 */
	protected String extraParams = "";

	// fc文件名（由 getFcParams 读取时给出）
	private String fcFileName;

	public final AdLogger getAdLogger() {
		return adLogger;
	}

	// 构造函数
	public BaseController(Context context) {
		// The logger is created before AdEngine.initAdEngine runs. The operator code goes into a
		// static AdManager field shared by all controllers and read when each request URL is
		// built.
		this.context = context;
		adTracker = new AdHttpLoader(context);
		adLogger = new AdLogger(context);
		handler = new Handler(this);
		AdManager.mnc = Utils.getMnc(this.context);

		// 初始化
		AdEngine.initAdEngine(context);
	}

	/**
	 * Runs only when the object is garbage-collected. stopAds also flushes and closes the same
	 * logger.
	 */
	@Override
	protected void finalize() {
		if (adLogger != null) {
			adLogger.flush();
			adLogger.close();
		}
	}

	/**
	 * 广告宽度
	 * 
	 * @param width
	 *            - [in] 广告宽度
	 */
	public final void setAdWidth(int width) {
		adWidth = width;
	}

	/**
	 * 广告高度
	 * 
	 * @param height
	 *            - [in] adHeight 广告高度
	 */
	public final void setAdHeight(int height) {
		adHeight = height;
	}

	/**
	 * Clears the parsed ad fields.
	 */
	protected void resetBuffers() {
		// parseAdResponse calls this after the body parses as JSON and before it appends any new
		// value. Without it each field would hold the old ad's text joined to the new one. adSa,
		// adSc and the request-side fields such as deviceId and adSpaceId are not cleared, but
		// packageName is. transparent goes back to true.
		adVersion.setLength(0);
		adTypeName.setLength(0);
		imgWidth.setLength(0);
		imgHeight.setLength(0);
		imgUrl.setLength(0);
		clickUrl.setLength(0);
		redirectUrl.setLength(0);
		itemUrl.setLength(0);
		ctaUrl.setLength(0);
		fcParams.setLength(0);
		refreshTime.setLength(0);
		textAd.setLength(0);
		spType.setLength(0);
		pendingAds.clear();
		pendingUrls.clear();
		pendingTracks.clear();
		btnType.setLength(0);
		btnX.setLength(0);
		btnY.setLength(0);
		btnWidth.setLength(0);
		btnHeight.setLength(0);
		btnClickUrl.setLength(0);
		btnDownloadUrl.setLength(0);
		smsNumber.setLength(0);
		smsContent.setLength(0);
		callNumber.setLength(0);
		fsUrl.setLength(0);
		fsClickUrl.setLength(0);
		fsImpressionUrl.setLength(0);
		fsClickTrack.setLength(0);
		videoUrl.setLength(0);
		startTime.setLength(0);
		endTime.setLength(0);
		ctTime.setLength(0);
		tsrTime.setLength(0);
		packageName.setLength(0);
		transparent = true;
	}

	/**
	 * Each of the eight values is URL-encoded on its own, joined with commas, and then the whole
	 * list is encoded again. Separator commas end up as %2C, and characters inside a value are
	 * encoded twice. For example, "Android 4.4" becomes "Android+4.4" and then "Android%2B4.4".
	 * Gender is "2" only for EFemale; any other value, including unset, gives "1".
	 */
	protected final String getMaParams() {
		String out = "";

		try {
			String sdkVersion = "2.6.5";
			String os = "Android " + Build.VERSION.RELEASE;
			out = Utils
					.concatString(
							"&ma=",
							URLEncoder
									.encode(String
											.format(
													"%s,%s,%s,%s,%s,%s,%s,%s",
													URLEncoder.encode(
															sdkVersion,
															"utf-8"),
													URLEncoder.encode(os,
															"utf-8"),
													URLEncoder.encode(
															deviceOs.toString(),
															"utf-8"),
													URLEncoder.encode(
															deviceModel
																	.toString(),
															"utf-8"),
													URLEncoder
															.encode(AdManager
																	.getResolution(),
																	"utf-8"),
													AdManager.getGender() == Gender.EFemale ? "2"
															: "1",
													URLEncoder
															.encode(AdManager
																	.getPostalCode(),
																	"utf-8"),
													URLEncoder
															.encode(AdManager
																	.getBirthday(),
																	"utf-8")),
											"utf-8"));
		} catch (Exception e) {
			// On any failure the error is logged and an empty string is returned, so the request
			// simply goes out without the ma part.
			final String log = Utils.concatString(
					"Failed to getMaParams, err = ", e.toString());
			adLogger.logMessage(log);
			Log.e("IxriLixError", log);
		}

		return out;
	}

	/**
	 * Returns a query string that starts with "pv=1" and has no leading "?". The fc value and
	 * adSpaceId go in unencoded, while the other 13 values are URL-encoded. The app package name
	 * is sent as aaid. Fifteen placeholders line up with fifteen arguments in order, so adding a
	 * parameter means editing both lists together.
	 */
	protected final String buildAdRequestUrl() {
		try {
			String fcParam = this.getFcParams();
			// An fc value that contains a space is sent as empty rather than breaking the query.
			if (fcParam != null && -1 != fcParam.indexOf(" "))
				fcParam = "";

			adLogger.logMessage(Utils.concatString("FC:", fcParam));

			// Reloads the ad space id from AdManager right before formatting, so a change made
			// through AdManager takes effect on the next request.
			refreshAdSpaceId();

			String out = String
					.format("pv=1&sp=%s,0,0,0,0,1,1,10&ec=utf-8&cb=%d&fc=%s&ts=1262152690.23" +
							"&stt=4&mpid=100&ut=%s&muid=%s&g=4&an=%s&ct=%s&bn=%s&pad=0&lon=%s&lat=%s&aw=%s&ah=%s&net=%s&mnc=%s&aaid=%s" +

							"&tl=json&at=5",
							adSpaceId,
							Utils.getRandomNumber(),
							fcParam,
							URLEncoder.encode(deviceIdType.toString(), "utf-8"),
							URLEncoder.encode(deviceId.toString(), "utf-8"),
							URLEncoder.encode(AdManager.getAppName(), "utf-8"),
							URLEncoder.encode(AdManager.getContentTargeting(), "utf-8"),
							URLEncoder.encode(Build.BRAND, "utf-8"),
							URLEncoder.encode(String.valueOf(AdConfig.longitude), "utf-8"),
							URLEncoder.encode(String.valueOf(AdConfig.latitude), "utf-8"),
							URLEncoder.encode(String.valueOf(adWidth),
									"utf-8"),
							URLEncoder.encode(String.valueOf(adHeight),
									"utf-8"), URLEncoder.encode(
									Utils.getActiveNetworkType(context), "utf-8"),
							URLEncoder.encode(AdManager.mnc, "utf-8"),
							URLEncoder.encode(String.valueOf(packageName), "utf-8"));

			// The ma block starts with "&", so it can be appended directly.
			out = Utils.concatString(out, getMaParams());

			return out;
		} catch (Throwable e) {
			// Rethrows the original exception unchanged, whether checked or not, instead of
			// wrapping it.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Protected and not final, so a subclass can change where the id comes from. Both request
	 * builders call it just before formatting.
	 */
	protected void refreshAdSpaceId() {
		adSpaceId.setLength(0);
		adSpaceId.append(AdManager.getAdspaceId());
	}

	/**
	 * Builds the same query as buildAdRequestUrl, using the same format string, arguments and
	 * error handling.
	 */
	protected final String buildAdRequestUrlAlt() {
		try {
			String fcParam = this.getFcParams();
			if (fcParam != null && -1 != fcParam.indexOf(" "))
				fcParam = "";

			adLogger.logMessage(Utils.concatString("FC:", fcParam));

			refreshAdSpaceId();

			String out = String
					.format("pv=1&sp=%s,0,0,0,0,1,1,10&ec=utf-8&cb=%d&fc=%s&ts=1262152690.23" +
							"&stt=4&mpid=100&ut=%s&muid=%s&g=4&an=%s&ct=%s&bn=%s&pad=0&lon=%s&lat=%s&aw=%s&ah=%s&net=%s&mnc=%s&aaid=%s" +
							"&tl=json&at=5",
							adSpaceId,
							Utils.getRandomNumber(),
							fcParam,
							URLEncoder.encode(deviceIdType.toString(), "utf-8"),
							URLEncoder.encode(deviceId.toString(), "utf-8"),
							URLEncoder.encode(AdManager.getAppName(), "utf-8"),
							URLEncoder.encode(AdManager.getContentTargeting(), "utf-8"),
							URLEncoder.encode(Build.BRAND, "utf-8"),
							URLEncoder.encode(String.valueOf(AdConfig.longitude), "utf-8"),
							URLEncoder.encode(String.valueOf(AdConfig.latitude), "utf-8"),
							URLEncoder.encode(String.valueOf(adWidth),
									"utf-8"),
							URLEncoder.encode(String.valueOf(adHeight),
									"utf-8"), URLEncoder.encode(
									Utils.getActiveNetworkType(context), "utf-8"),
							URLEncoder.encode(AdManager.mnc, "utf-8"),
							URLEncoder.encode(String.valueOf(packageName), "utf-8"));

			out = Utils.concatString(out, getMaParams());

			return out;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Sets the state of the controller
	 * 
	 * @param state
	 *            new state
	 */
	public final void setAdState(AdState state) {
		adState = state;
	}

	/**
	 * The body must be gzip-compressed. It is fully decompressed into memory and read line by line
	 * into one string without newlines. An empty body returns early and leaves every field and
	 * adType as they were. Any failure, such as a non-gzip body or malformed JSON, is rethrown
	 * unchanged.
	 */
	protected final void parseAdResponse(InputStream adResponse) {
		InputStream gunzipStream = null;
		String gunzipStreamChunk = null;
		BufferedReader buffReader = null;
		StringBuffer gunzipBuffStr = null;
		// 解压缩
		try {
			// Wraps the in-memory stream that gunzipStream returns. readLine drops the line
			// breaks, so JSON spread over several lines is joined into one string.
			buffReader = new BufferedReader(
					new InputStreamReader(gunzipStream = gunzipStream(adResponse), "utf-8"));
			gunzipBuffStr = new StringBuffer();
			while ((gunzipStreamChunk = buffReader.readLine()) != null) {
				gunzipBuffStr.append(gunzipStreamChunk);
			}

			if (gunzipBuffStr.length() == 0) {
				LogUtil.addLog("获得服务器返回模板长度为0");
				return;
			} else {
				LogUtil.addLog("获得服务器返回模板长度为" + gunzipBuffStr.length());
			}

			// Parsing happens before resetBuffers, so malformed JSON leaves the previous ad's
			// fields untouched.
			JSONObject root = new JSONObject(gunzipBuffStr.toString());
			resetBuffers();

			adTypeName.append(getJsonString(root, "type"));
			imgWidth.append(getJsonString(root, "imgw"));
			imgHeight.append(getJsonString(root, "imgh"));

			String imgType = getJsonString(root, "imgt");

			// For the generic types img, fs and html5 the actual format comes from imgt. For
			// example, type "img" with imgt "png" makes adTypeName "png", which maps to EAdPNG
			// below. Type "html5" with no imgt key makes it "", which maps to EAdNONE.
			if (adTypeName.toString().compareToIgnoreCase("img") == 0
					|| adTypeName.toString().compareToIgnoreCase("fs") == 0
					|| adTypeName.toString().compareToIgnoreCase("html5") == 0) {
				adTypeName.setLength(0);
				adTypeName.append(imgType);
			}
			// getJsonString returns "" for a missing key, so an absent key leaves its field empty
			// rather than failing the parse.
			clickUrl.append(getJsonString(root, "cu"));
			redirectUrl.append(getJsonString(root, "rbu"));
			itemUrl.append(getJsonString(root, "itu"));
			ctaUrl.append(getJsonString(root, "ctu"));
			fcParams.append(getJsonString(root, "fc"));
			refreshTime.append(getJsonString(root, "rt"));
			imgUrl.append(getJsonString(root, "imgu"));

			// 广告按钮信息
			JSONObject btnJson = getJsonObject(root, "btn");
			// Button, SMS and call fields are read only when "btn" is a JSON object. Otherwise
			// they stay empty after the reset.
			if (btnJson != null) {
				btnType.append(getJsonString(btnJson, "type"));
				btnX.append(getJsonString(btnJson, "x"));
				btnY.append(getJsonString(btnJson, "y"));
				btnWidth.append(getJsonString(btnJson, "w"));
				btnHeight.append(getJsonString(btnJson, "h"));
				btnClickUrl.append(getJsonString(btnJson, "curl"));
				btnDownloadUrl.append(getJsonString(btnJson, "down"));

				smsNumber.append(getJsonString(btnJson, "smsn"));
				smsContent.append(getJsonString(btnJson, "smsc"));

				callNumber.append(getJsonString(btnJson, "call"));
			}

			// 视频广告信息
			videoUrl.append(getJsonString(root, "vdu"));
			// Video timing values are kept as raw strings, and no number parsing happens here.
			startTime.append(getJsonString(root, "st"));
			endTime.append(getJsonString(root, "et"));
			ctTime.append(getJsonString(root, "ct"));
			tsrTime.append(getJsonString(root, "tsr"));

			LogUtil.addLog("img = " + imgUrl.toString());
			LogUtil.addLog("img wh = " + imgWidth.toString() + "X"
					+ imgHeight.toString());

			// The values are written to the detail log in an XML-like layout. This is output only
			// and is not parsed back anywhere in this class.
			adLogger.logDetail("Xml from Adserver:");
			adLogger.logDetail("<?xml version=\"1.0\"?>");
			adLogger.logDetail(Utils.concatString("<ac ver=\"", adVersion, "\">"));
			adLogger.logDetail(Utils.concatString("    <type>",
					adTypeName.toString(), "</type>"));
			adLogger.logDetail(Utils.concatString("    <cu>", clickUrl.toString(),
					"</cu>"));
			adLogger.logDetail(Utils.concatString("    <rbu>",
					redirectUrl.toString(), "</rbu>"));
			adLogger.logDetail(Utils.concatString("    <itu>", itemUrl.toString(),
					"</itu>"));
			adLogger.logDetail(Utils
					.concatString("    <ctu>", ctaUrl.toString(), "</ctu>"));
			adLogger.logDetail(Utils.concatString("    <fc>", fcParams.toString(),
					"</fc>"));
			adLogger.logDetail(Utils.concatString("    <rt>", refreshTime.toString(),
					"</rt>"));
			adLogger.logDetail(Utils
					.concatString("    <sa>", adSa.toString(), "</sa>"));
			adLogger.logDetail(Utils
					.concatString("    <sc>", adSc.toString(), "</sc>"));
			adLogger.logDetail(Utils.concatString("    <sptype>",
					spType.toString(), "</sptype>"));
			adLogger.logDetail(Utils.concatString("    <txt>", textAd.toString(),
					"</txt>"));
			adLogger.logDetail(Utils.concatString("    <img type=\"",
					adTypeName.toString(), "\">", imgUrl.toString(), "</img>"));
			adLogger.logDetail("    <video type=\"\"></video>");

			adLogger.logDetail(Utils.concatString("    <btn type=\"",
					btnType + "\" x=\"", btnX, "\" y=\"", btnY, "\" w=\"",
					btnWidth, "\" h=\"", btnHeight, "\">"));
			adLogger.logDetail(Utils.concatString("    <curl>", btnClickUrl.toString(),
					"</curl>"));
			adLogger.logDetail(Utils.concatString("    <down>",
					btnDownloadUrl.toString(), "</down>"));
			adLogger.logDetail(Utils.concatString("    <sms>", smsNumber.toString(),
					":" + smsContent.toString(), "</sms>"));

			adLogger.logDetail(Utils.concatString("    <call>", callNumber.toString(),
					"</call>"));

			adLogger.logDetail("    </btn>");
			adLogger.logDetail("    <fsad>");
			adLogger.logDetail(Utils
					.concatString("    <fsurl>", fsUrl.toString(), "</fsurl>"));
			adLogger.logDetail(Utils
					.concatString("    <fscurl>", fsClickUrl.toString(), "</fscurl>"));
			adLogger.logDetail(Utils
					.concatString("    <fsimp>", fsImpressionUrl.toString(),
							"</fsimp>"));
			adLogger.logDetail(Utils
					.concatString("    <fsclk>", fsClickTrack.toString(),
							"</fsclk>"));
			adLogger.logDetail("    </fsad>");
			adLogger.logDetail("</ac>");

			// The comparison ignores case, so "PNG" and "png" both give EAdPNG. Any name not
			// listed here, including an empty one, gives EAdNONE.
			if (adTypeName.toString().compareToIgnoreCase("txt") == 0)
				adType = AdType.EAdTXT;
			else if (adTypeName.toString().compareToIgnoreCase("jpg") == 0)
				adType = AdType.EAdJPG;
			else if (adTypeName.toString().compareToIgnoreCase("png") == 0)
				adType = AdType.EAdPNG;
			else if (adTypeName.toString().compareToIgnoreCase("gif") == 0)
				adType = AdType.EAdGIF;
			else if (adTypeName.toString().compareToIgnoreCase("html5") == 0)
				adType = AdType.EAdHTML5;
			else if (adTypeName.toString().compareToIgnoreCase("ihtml5") == 0)
				adType = AdType.EAdIHTML5;
			else
				adType = AdType.EAdNONE;
			// Runs only after the whole reply has been read, so an fc value from a reply that
			// failed to parse is never stored.
			saveFcFile();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Reads the entire gzip stream in 1024-byte chunks into a byte array and returns a stream over
	 * that copy. Closing the GZIPInputStream also closes the network stream passed in. Input that
	 * is not gzip fails in the GZIPInputStream constructor with an IOException.
	 */
	private static InputStream gunzipStream(InputStream compressedStream) throws IOException {
		 GZIPInputStream gzis = new GZIPInputStream(compressedStream);
		 int count;
		 byte data[] = new byte[1024];
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 while ((count = gzis.read(data)) != -1) {
		 baos.write(data, 0, count);
		 }
		 byte[] ret = baos.toByteArray();
		 ByteArrayInputStream ins = new ByteArrayInputStream(ret);
		 baos.flush();
		 baos.close();
		 gzis.close();
		 return new DataInputStream(ins);
		 }

	/**
	 * Android's JSONObject.getString turns numbers into text, so "imgw": 320 comes back as "320".
	 * A missing key or a null object gives "".
	 */
	private static String getJsonString(JSONObject obj, String key) {
		try {
			if (obj == null) {
				return "";
			} else {
				return obj.getString(key);
			}
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Returns null when the key is absent or its value is not a JSON object, and the caller checks
	 * for that null.
	 */
	private static JSONObject getJsonObject(JSONObject root, String key) {
		try {
			return root.getJSONObject(key);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Get fc param of the controller. Subclasses may override.
	 * 
	 * @return fc param.
	 */
	protected String getFcParams() {
		// The base version returns "", which sends an empty fc. An override that calls readFcFile
		// also sets the file name that saveFcFile later writes to.
		return "";
	}

	/**
	 * The char array is sized from the file length and filled with one read. If the file does not
	 * exist, openFileInput throws, the error is logged, and null is returned. Readers and streams
	 * are closed in finally whatever the outcome.
	 */
	protected final String readFcFile(String fileName) {
		FileInputStream stream = null;
		InputStreamReader reader = null;
		String fcStr = null;

		try {
			// The name is recorded before any I/O, so saveFcFile still knows where to write even
			// when this first read fails because the file does not exist yet.
			fcFileName = fileName;
			File fc = this.context.getFileStreamPath(fileName);
			char[] s = new char[(int) fc.length()];
			stream = this.context.openFileInput(fileName);
			reader = new InputStreamReader(stream);
			reader.read(s);
			fcStr = new String(s);
		} catch (Exception e) {
			adLogger.logMessage(Utils.concatString(
					"Exceptions in getFcParams 1, err = ", e.toString()));
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				adLogger.logMessage(Utils.concatString(
						"Exceptions in getFcParams 2, err = ", e.toString()));
			}
		}

		return fcStr;
	}

	// 保存服务器返回的fc，供下次请求读取
	private void saveFcFile() throws IOException {
		// Writes nothing until some readFcFile call has set the file name, and never stores an
		// empty fc. MODE_PRIVATE replaces the file's previous contents.
		if (fcFileName != null && fcParams.length() > 0) {
			OutputStream out = context.openFileOutput(fcFileName, Context.MODE_PRIVATE);
			out.write(fcParams.toString().getBytes("utf-8"));
			out.close();
		}
	}

	// 加载配置文件
	public static void loadDebugConfig() {
		// The mere presence of a file at AdConfig.debugFilePath turns on debug, log and
		// log-display modes. Each "key:value" line is split at its first colon and only the value
		// is trimmed. For example, "bannerAdSpaceId: 123 " sets the banner space id to "123",
		// while " bannerAdSpaceId:123" matches no key.
		File debugFileObj = new File(AdConfig.debugFilePath);
		if (!debugFileObj.exists()) {// 判断调试文件是否存在,如果不存在，返回
			return;
		} else {
			// The modes are switched on before the contents are read, so they stay on even if
			// reading later fails. I/O errors below are ignored.
			AdManager.setDebugMode(true);
			AdManager.setLogMode(true);
			AdManager.setmLogShow(true);
		}
		// 解析信息
		try {
			FileInputStream instream = new FileInputStream(debugFileObj);
			InputStreamReader inputreader = new InputStreamReader(instream);
			char[] s = new char[(int) debugFileObj.length()];
			inputreader.read(s);
			String inputContent = new String(s).replace("\r", "");
			String[] contentList = inputContent.split("\n");
			for (int i = 0; i < contentList.length; i++) {
				String cl = contentList[i];
				int colonIndex = cl.indexOf(':');
				// 有:时拆分出key和value
				if (colonIndex >= 0 && colonIndex < cl.length()) {
					String key = cl.substring(0, colonIndex);
					String value = cl.substring(colonIndex + 1);

                    if (key.equals("testurl")) {
                        AdConfig.testUrl = value.trim();
                    } else if (key.equals("bannerAdSpaceId")) {
                        AdManager.setAdspaceId(value.trim());
                    } else if (key.equals("videoPreAdSpaceId")) {
                        AdManager.setVideoAdspaceId(value.trim());
                    } else if (key.equals("fullScreenAdSpaceId")) {
                        AdManager.setFullScreenAdspaceId(value.trim());
                    } else if (key.equals("lbsurl")) {
                        AdConfig.lbsUrl = value.trim();
                    }
				}
			}

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}

	}

	// 启动广告
	public final void startAds() {

		// The class's simple name is logged so that start and stop events of different controller
		// types can be told apart.
		String startLog = this.getClass().getSimpleName() + " start";
		LogUtil.addLog(startLog);

		long start = System.currentTimeMillis();
		Log.v("time", "begin start time = " + start);

		// A second start only resets the state to EReceiveAd. No new threads are made and
		// packageName is not appended again.
		if (started) {
			adState = AdState.EReceiveAd;
			return;
		}

		stopped = false;

		loadingFlag = false;
		pendingFlag = false;

		try {
			// The package name is sent later as the aaid request parameter. If the lookup fails,
			// only the stack trace is printed and the field stays as it was.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			packageName.append(packageInfo.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The thread receives this controller, and it is started before started is set to true.
		refreshThread = new LoopState(this);
		refreshThread.start();

		started = true;
		/*
		 * 启用LBS且有定位权限时，若LBS线程不存在或未在运行则新建并启动
		 */
		if (AdManager.isEnableLbs() &&
				(Utils.checkedPermission(context, "android.permission.ACCESS_FINE_LOCATION"))) {
			// The LBS thread is a static field in AdConfig, shared by all controllers. A new one
			// is made only when LBS is enabled, the fine-location permission is held, and no LBS
			// thread is running.
			if (AdConfig.lbsThread == null || !AdConfig.lbsThreadRunning) {
				AdConfig.lbsThread = new LbsThread(this);
				AdConfig.lbsThread.start();
			}
		}
		
		
		// 定位线程不存在或未在运行时新建并启动
		if(AdConfig.locatorThread == null || !AdConfig.locatorRunning){
			// Unlike the LBS thread, the locator is started without checking the LBS setting or
			// the permission, whenever none is running.
			AdConfig.locatorThread = new LbsLocator(context, adTracker);
			AdConfig.locatorThread.start();
		}

		// These log lines only time how long startAds took, and they have no effect on behavior.
		long end = System.currentTimeMillis();
		Log.v("time", "begin end time = " + end);
		Log.v("time", "betwen time = " + (end - start));
	}

	// 停止广告
	public final void stopAds() {

		String stopLog = this.getClass().getSimpleName() + " stop";
		LogUtil.addLog(stopLog);

		// The flags are cleared first so that anything reading them sees the stop. The shared LBS
		// and locator threads in AdConfig are not stopped here. Exceptions from the thread and
		// logger steps are swallowed, so onStop always runs.
		stopped = true;
		started = false;
		loadingFlag = false;
		pendingFlag = false;

		try {
			if (refreshThread != null) {
				if (refreshThread.isAlive()) {
					refreshThread.stopRequested = true;
					refreshThread = null;
				}
			}

			if (adLogger != null) {
				adLogger.flush();
				adLogger.close();
			}
		} catch (Exception e) {

		}

		onStop();
	}

	/**
	 * Invoked by stopAds, to allow extra operations.
	 */
	protected void onStop() {
	}

	/**
	 * Builds a new Message for each call. The handler delivers it on the thread that built this
	 * controller, to the subclass's handleMessage.
	 */
	public final void sendMessage(int what, Object data) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = data;
		handler.sendMessage(msg);
	}

	// 以下回调由子类覆盖，默认为空
	public void onAdClick() {
	}

	/**
	 * This and the hooks below do nothing here, and subclasses override only the ones they need.
	 */
	public void onAdClick(String url) {
	}

	public void onAdViewClick(View view) {
	}

	public void onAdError(String adspace) {
	}

	public void onAdLoaded() {}

	/**
	 * Opens the given URL in AdBrowserView.
	 * 
	 * @param url
	 *            URL to open
	 */
	public final void openBrowser(String url, String cookieString) {
		// An empty URL or a missing context makes this a no-op. NEW_TASK is set because the
		// context may not be an Activity. The download-track value is redirectUrl followed by
		// "12", ",0,0,0" and the ma block. For example, redirectUrl "R" gives "R12,0,0,0&ma=...".
		if (url.length() <= 0 || context == null) {
			return;
		}

		Uri uri = Uri.parse(url);

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("browserurl", uri.toString());
		intent.putExtra("downloadtrack", Utils.concatString(redirectUrl.toString(),
				"12", ",0,0,0", getMaParams()));

		intent.putExtra("cookieString", cookieString);

		intent.setClass(context, AdBrowserView.class);
		context.startActivity(intent);
	}

	/**
	 * Opens the given URL in AdBrowserView for a banner ad.
	 * 
	 * @param url
	 *            URL to open
	 */
	public final void openBannerBrowser(String url, String cookieString, AdViewController controller) {
		// The controller is registered through AdViewController.setCurrentController before the
		// activity starts. Transparency is taken from the controller passed in, not from this one,
		// and isbanner is always true.
		if (url.length() <= 0 || context == null) {
			return;
		}

		Uri uri = Uri.parse(url);

		AdViewController.setCurrentController(controller);

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("browserurl", uri.toString());
		intent.putExtra("istransparent", controller.transparent);
		intent.putExtra("isbanner", true);
		intent.putExtra("downloadtrack", Utils.concatString(redirectUrl.toString(),
				"12", ",0,0,0", getMaParams()));

		intent.putExtra("cookieString", cookieString);

		intent.setClass(context, AdBrowserView.class);
		context.startActivity(intent);
	}

	// call
	public final void makeCall(String number) {
		// ACTION_DIAL only opens the dialer with the number filled in. It does not place the call.
		// Failures, for example when no activity can handle the intent, are only logged.
		try {
			Uri uri = Uri.parse("tel:" + number);

			Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
		} catch (Exception e) {
			Log.e("IxriLixError", Utils.concatString(
					"Failed to makeCall, err = ", e));
		}
	}

	// send sms
	public final void sendSms(String number, String body) {
		try {
			// Opens an SMS composer with sms_body filled in. The message is not sent from here.
			Uri uri = Uri.parse("smsto:" + number);
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			smsIntent.putExtra("sms_body", body);
			context.startActivity(smsIntent);
		} catch (Exception e) {
			Log.e("IxriLixError", Utils.concatString(
					"Failed to sendSms, err = ", e));
		}
	}

	/**
	 * A no-op hook that takes the loop's state. Subclasses override it to do work.
	 */
	public void runLoop(LoopState loopState) {}

	/**
	 * 向LBS服务器上报定位数据（type = 1），并读取返回的经纬度
	 */
	private static void requestLbsJson(String lct, String json) {
		// Reports location as a type 1 request. A null stream, meaning any failure or a non-200
		// status, returns quietly. When et is 0, the returned lon and lat overwrite the static
		// AdConfig coordinates that the next buildAdRequestUrl sends. An et of 1 is logged, and
		// other codes are ignored.
		try {
			LogUtil.addLog("requestLbs type = 1");

			InputStream result = openLbsConnection(1, json, lct);
			if (result == null) {
				return;
			}

			BufferedReader stringReader = new BufferedReader(
					new InputStreamReader(result));
			StringBuffer responseArray = new StringBuffer();
			String chunk;
			while ((chunk = stringReader.readLine()) != null) {
				responseArray.append(chunk);
			}
			LogUtil.addLog(responseArray.toString());
			JSONObject mainJson = new JSONObject(responseArray.toString());
			if (mainJson.has("et")) {
				int errorCode = mainJson.getInt("et");
				switch (errorCode) {
					case 0: {
						if (mainJson.has("lon")) {
							double lon = mainJson.getDouble("lon");
							AdConfig.longitude = lon;
						}
						if (mainJson.has("lat")) {
							double lat = mainJson.getDouble("lat");
							AdConfig.latitude = lat;
						}
						break;
					}
					case 1: { // 1表示出现异常
						LogUtil.addLog("Lbs getLbsJson 异常");
						break;
					}
					default:
						break;
				}
			} else { // can't get Lbs
				LogUtil.addLog("can't get lbsJson content from server");
			}
		} catch (IOException e) {
			LogUtil.addLog("Lbs getLbsJson 异常");
			e.printStackTrace();
		} catch (JSONException e) {
			LogUtil.addLog("Lbs getLbsJson 异常");
			e.printStackTrace();
		}
	}

	/**
	 * Uses AdConfig.lbsUrl in debug mode and a fixed endpoint otherwise. The form body is not
	 * URL-encoded. For example, type 2 with empty strings posts "type=2&json=&lct=". Only a 200
	 * response returns its stream, and every other status or exception gives null.
	 */
	private static InputStream openLbsConnection(int type, String json, String lct) {
		InputStream returnStream = null;
		try {
			URL url = null;
			if (AdManager.getDebugMode()) {
				url = new URL(AdConfig.lbsUrl);
			} else {
				url = new URL("http://lbs.example/lbs.htm");
			}
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Indicates the method used for the request is POST that is used to
			// send larger volumes of data to the server.
			conn.setDoOutput(true);

			// Indicates the client is going to read obtain server's response.
			conn.setDoInput(true);

			// True to use the cache if available, false to skip it.
			conn.setUseCaches(false);

			// Set the request's method to POST.
			conn.setRequestMethod("POST");

			// Constructs the data to be sent to server into one string.
			String data = String.format("type=%s&json=%s&lct=%s", String.valueOf(type),
					json, lct);
			// The body is encoded as UTF-8, to match the Charset header set below.
			byte[] bytes = data.getBytes("utf-8");

			// Sends the data as well.
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Charset", "UTF-8");

			// Gets the ostream from the connection to send data to server.
			OutputStream outStream = conn.getOutputStream();

			// Sends the data.
			outStream.write(bytes);

			// Closes the stream.
			outStream.close();

			// Checks the response code from server.
			int responseCode = conn.getResponseCode();

			if (HttpURLConnection.HTTP_OK == responseCode) {
				returnStream = conn.getInputStream();
			}
		} catch (Exception ex) {
			returnStream = null;
		}
		return returnStream;
	}

	public final StringBuffer getImgWidth() {
		return this.imgWidth;
	}

	public final StringBuffer getImgHeight() {
		return this.imgHeight;
	}

	// 读取设备识别码：优先IMEI，其次MAC地址
	static void loadDeviceId(BaseController controller) {
		// The IMEI is preferred and marked with type "2". A MAC address comes next, marked "0".
		// With neither, the id is empty and the type is still "0", so the ut parameter is never
		// blank.
		String imei = Utils.getIMEI(controller.context);
		if (imei != null) {
			controller.deviceId.setLength(0);
			controller.deviceId.append(imei);
			controller.deviceIdType.setLength(0);
			controller.deviceIdType.append(2);
			return;
		}
		String macAddress = Utils.getMacAddress(controller.context);
		if (macAddress != null) {
			controller.deviceId.setLength(0);
			controller.deviceId.append(macAddress);
			controller.deviceIdType.setLength(0);
			controller.deviceIdType.append(0);
			return;
		}
		controller.deviceId.setLength(0);
		controller.deviceIdType.setLength(0);
		controller.deviceIdType.append(0);
	}

	// 向LBS服务器请求配置（type = 2）：刷新时间和是否支持第三方服务
	static void requestLbsConfig(BaseController controller) {
		// The three steps have separate try blocks, so a failure in one does not skip the next. A
		// null stream returns at once and changes nothing. If the fetch or parse throws, the
		// refresh time falls back to 15, configJson stays null, and the later blocks end in their
		// catch, with gpsSupported unchanged.
		JSONObject configJson = null;
		try {
			LogUtil.addLog("requestLbs type = 2");

			InputStream result = openLbsConnection(2, "", "");
			if (result == null) {
				return;
			}

			BufferedReader stringReader = new BufferedReader(
					new InputStreamReader(result));
			StringBuffer responseArray = new StringBuffer();
			String chunk;
			while ((chunk = stringReader.readLine()) != null) {
				responseArray.append(chunk);
			}
			LogUtil.addLog(responseArray.toString());
			configJson = new JSONObject(responseArray.toString());
		} catch (Exception e) {
			LogUtil.addLog("getLbsRTJson异常，设置默认刷新时间");
			AdConfig.lbsRefreshTime = 15;
			e.printStackTrace();
		}

		try {
			// The rt value replaces the shared LBS refresh time only when the key is present. A
			// value that is not an integer falls back to 15.
			if (configJson.has("rt")) {
				int rt = configJson.getInt("rt");
				AdConfig.lbsRefreshTime = rt;
				LogUtil.addLog("getLbsRTJson rt = " + rt);
			}
		} catch (Exception e) {
			LogUtil.addLog("getLbsRTJson异常，设置默认刷新时间");
			AdConfig.lbsRefreshTime = 15;
			e.printStackTrace();
		}

		try {
			// gps 0 means supported, and any other integer means not supported. A missing key
			// keeps the previous value.
			if (configJson.has("gps")) {
				if (configJson.getInt("gps") == 0) {
					controller.gpsSupported = true;
				} else {
					controller.gpsSupported = false;
				}
			}
			LogUtil.addLog(controller.gpsSupported ? "是" : "不支持第三方服务");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void startLocationRequest(BaseController controller, LbsData data) {
		// In the supported case, the third-party thread is started and the same data is also
		// posted as JSON right away on the calling thread. That post blocks on network I/O.
		// Otherwise only DefaultLbsThread is started.
		if (controller.gpsSupported) {
			new ThirdPartyLbsThread(controller, data).start();
			String json = data.toJson();
			requestLbsJson(data.lct, json);
			return;
		}
		new DefaultLbsThread(controller, data).start();
	}

	/**
	 * A package-visible entry point to the private type 1 request, for callers outside this class.
	 */
	static void postLbsJson(String lct, String json) {
		requestLbsJson(lct, json);
	}

	/**
	 * The cast to T is erased, so nothing is checked at run time and the original throwable
	 * propagates unchanged. Callers write "throw sneakyThrow(e)" so the compiler sees a throw,
	 * although the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
