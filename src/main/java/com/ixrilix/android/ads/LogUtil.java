package com.ixrilix.android.ads;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The SDK's trace, shown in logcat when AdManager's log show is on.
 */
public final class LogUtil {

	private LogUtil() {
	}

	public static void addLog(String msg) {
		if (AdManager.ismLogShow()) {
			Log.i("IxriLix", msg);
		}
	}

	public static String getNowTime() {
		// A new formatter each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
