package com.ixrilix.android.ads.views;

import android.content.Context;

import com.ixrilix.android.ads.AdHttpLoader;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.Utils;

import java.io.InputStream;

/**
 * Sends the track of a finished download, off the main thread.
 */
final class DownloadSaveThread extends Thread {
	private final String trackUrl;

	// receiver, context: the receiver that found the track, and its context
	DownloadSaveThread(AdCompleteReceiver receiver, Context context, String trackUrl) {
		this.trackUrl = trackUrl;
	}

	@Override
	public void run() {
		InputStream is = null;
		try {
			is = AdHttpLoader.openStream(trackUrl);
			LogUtil.addLog(Utils.concatString("send download track to ", trackUrl));
		} catch (Exception e) {
			LogUtil.addLog(Utils.concatString("Failed to send download track, err = ", e.toString()));
		} finally {
			// Closed on every path, also after a failure.
			AdHttpLoader.closeStream(is);
		}
	}
}
