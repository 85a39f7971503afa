package com.ixrilix.android.ads;

import android.os.Environment;

import com.ixrilix.android.ads.controllers.LbsThread;

/**
 * The SDK's shared state.
 */
public final class AdConfig {

	// LBS 服务器返回的经纬度，随每次广告请求发送
	public static double longitude = 0;
	public static double latitude = 0;

	// 横幅与全屏广告图片的缓存目录（AdEngine.initAdEngine 设定）
	public static String cacheDir = "";
	/**
	 * Both stay empty until AdEngine.initAdEngine runs.
	 */
	public static String IMG_CACHE_DIR = "";

	// 调试文件：存在时开启调试模式，其中的 testurl 为调试广告服务器
	public static String debugFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/ixrilix_debug.txt";
	/**
	 * Empty unless the debug file has a testurl line.
	 */
	public static String testUrl = "";
	// 调试模式下的 LBS 服务器，可由调试文件的 lbsurl 改写
	public static String lbsUrl = "http://203.0.113.21:9200/lbs.htm";

	// LBS 上报间隔（秒），由 LBS 服务器下发
	public static int lbsRefreshTime = 15;
	public static LbsThread lbsThread = null;
	/**
	 * These flags are set by the threads themselves and read from others, hence volatile.
	 * LbsLocator clears its flag in finally.
	 */
	public static volatile boolean lbsThreadRunning = false;
	public static LbsLocator locatorThread = null;
	public static volatile boolean locatorRunning = false;

	private AdConfig() {
	}
}
