// Stand-in for the ad aggregator host program, which loads Adapter06; not this project's code.
package com.jallatix.android.agg.utils;

import android.util.Log;

/**
 * The aggregator's debug log.
 */
public final class AdSageAggLog {

	private static final String TAG = "AdSageAgg";

	private AdSageAggLog() {
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * @param where
	 *            what the message is about, shown before it
	 */
	public static void d(String msg, String where) {
		Log.d(TAG, "[" + where + "] " + msg);
	}
}
