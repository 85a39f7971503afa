package com.ixrilix.android.ads;

/**
 * Told when a full-screen ad is over (or there was none to show), with the arg given to showFullScreenAd.
 */
public interface AdFullScreenFinishListener {
	/**
	 * arg is the object given to showFullScreenAd, so separate shows can be told apart.
	 */
	void onFinishFullScreenAd(Object arg);
}
