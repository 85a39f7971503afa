/*
 * Holds the SDK's settings as static fields with plain getters and setters, shared by all code in
 * the process. Other classes read these settings when they need them: AdLogger checks the log mode
 * before each line, LogUtil checks log show, and AdEngine.startFullScreenAd switches debug mode on
 * when asked for test mode.
 */
package com.ixrilix.android.ads;

import android.graphics.Color;

/**
 * The app's settings of the SDK.
 */
public final class AdManager {

	/**
	 * A sentinel, not a period: a refreshInterval of -1 means the ad is not refreshed.
	 */
	public static final int refreshOff = -1;
	public static final int defaultRefreshInterval = 30;

	// 刷新间隔（秒），refreshOff 为不刷新
	public static int refreshInterval = defaultRefreshInterval;
	// 应用设置了刷新间隔时不再使用服务器返回的值
	public static boolean refreshIntervalSet = false;
	public static String mnc = "";
	public static boolean hardwareAccelerated = false;

	private static String adspaceId = "";
	private static String videoAdspaceId = "";
	/**
	 * Empty until set; ExampleActivity sets it before starting the full-screen request.
	 */
	private static String fullScreenAdspaceId = "";
	private static String resolution = "";
	private static Gender gender = Gender.EMale;
	/**
	 * Turned on by AdEngine.startFullScreenAd(true) and never turned off there; calling it with
	 * false leaves the mode unchanged.
	 */
	private static boolean debugMode = false;
	/**
	 * Gates AdLogger: while it is off, AdLogger.log returns before touching logcat or its file.
	 */
	private static boolean logMode = false;
	/**
	 * Gates LogUtil.addLog and is separate from logMode, so the two outputs are switched
	 * independently.
	 */
	private static boolean mLogShow = false;
	private static boolean enableLbs = false;
	private static boolean animation = false;
	private static boolean mVideoPlayer = false;
	/**
	 * Paired with adWindowBackgroundOpacity; Utils.setWindowBackgroundColor combines such a pair
	 * by keeping the color's red, green and blue and taking alpha from the opacity.
	 */
	private static int adWindowBackgroundColor = Color.BLACK;
	/**
	 * 0 is clear and 255 opaque; it defaults to 255, so the default background is solid black.
	 */
	private static int adWindowBackgroundOpacity = 255;
	private static int fullScreenTimerTextColor = Color.WHITE;
	private static int loadingImg = 0;
	private static int closeImg = 0;
	private static int videoWidth = 0;
	private static int videoHeight = 0;

	private AdManager() {
	}

	public static String getAdspaceId() {
		return adspaceId;
	}

	public static void setAdspaceId(String id) {
		adspaceId = id;
	}

	public static void setVideoAdspaceId(String id) {
		videoAdspaceId = id;
	}

	public static String getFullScreenAdspaceId() {
		return fullScreenAdspaceId;
	}

	public static void setFullScreenAdspaceId(String id) {
		fullScreenAdspaceId = id;
	}

	public static String getResolution() {
		return resolution;
	}

	public static void setResolution(String res) {
		resolution = res;
	}

	public static Gender getGender() {
		return gender;
	}

	public static String getAppName() {
		return "";
	}

	public static String getContentTargeting() {
		return "";
	}

	public static String getPostalCode() {
		return "";
	}

	public static String getBirthday() {
		return "";
	}

	public static boolean getDebugMode() {
		return debugMode;
	}

	public static void setDebugMode(boolean mode) {
		debugMode = mode;
	}

	public static boolean getLogMode() {
		return logMode;
	}

	public static void setLogMode(boolean mode) {
		logMode = mode;
	}

	public static boolean ismLogShow() {
		return mLogShow;
	}

	public static void setmLogShow(boolean show) {
		mLogShow = show;
	}

	public static boolean isEnableLbs() {
		return enableLbs;
	}

	public static void setEnableLbs(boolean enable) {
		enableLbs = enable;
	}

	public static void setAnimation(boolean enable) {
		animation = enable;
	}

	public static boolean ismVideoPlayer() {
		return mVideoPlayer;
	}

	/**
	 * @param seconds
	 *            refresh interval, refreshOff to turn refresh off
	 */
	public static void setRefershinterval(int seconds) {
		// Marks the interval as chosen by the app, and no code here clears that mark again;
		// passing refreshOff turns refresh off.
		refreshInterval = seconds;
		refreshIntervalSet = true;
	}

	public static int getAdWindowBackgroundColor() {
		return adWindowBackgroundColor;
	}

	public static void setAdWindowBackgroundColor(int color) {
		adWindowBackgroundColor = color;
	}

	public static int getAdWindowBackgroundOpacity() {
		return adWindowBackgroundOpacity;
	}

	public static void setAdWindowBackgroundOpacity(int opacity) {
		adWindowBackgroundOpacity = opacity;
	}

	public static int getFullScreenTimerTextColor() {
		return fullScreenTimerTextColor;
	}

	public static void setFullScreenTimerTextColor(int color) {
		fullScreenTimerTextColor = color;
	}

	public static int getLoadingImg() {
		return loadingImg;
	}

	public static int getCloseImg() {
		return closeImg;
	}

	public static String getDefaultLoadingGifPath() {
		return "ixrilix_loading.gif";
	}

	public static String getDefaultCloseImgPath() {
		return "ixrilix_close.png";
	}

	public static int getVideoWidth() {
		return videoWidth;
	}

	public static int getVideoHeight() {
		return videoHeight;
	}
}
