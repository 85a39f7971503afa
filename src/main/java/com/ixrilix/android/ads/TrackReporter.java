/*
 * Sends each track by queuing a GET on AsyncTasks, whose single thread sends tracks in order; the
 * answer body is discarded and failures are only logged.
 */
package com.ixrilix.android.ads;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * Sends the ad server's tracks (rbu + code + ",0,0,0" + ma params) and third-party tracks, off the main thread.
 */
public final class TrackReporter {

	private TrackReporter() {
	}

	public static void sendTrack(Context context, AdHttpLoader loader, String adSpaceId, String rbu, String code,
			String maParams) {
		// An rbu ending in c=, code 5 and maParams &ma=1 give a URL ending c=5,0,0,0&ma=1.
		sendThirdPartyTrack(context, loader, adSpaceId, Utils.concatString(rbu, code, ",0,0,0", maParams));
	}

	public static void sendThirdPartyTrack(Context context, AdHttpLoader loader, final String adSpaceId,
			final String url) {
		AsyncTasks.execute(new Callable<Object>() {
			public Object call() throws Exception {
				LogUtil.addLog(Utils.concatString("track ", adSpaceId, ": ", url));
				AdHttpLoader.closeStream(AdHttpLoader.openStream(url));
				return null;
			}
		}, null);
	}
}
