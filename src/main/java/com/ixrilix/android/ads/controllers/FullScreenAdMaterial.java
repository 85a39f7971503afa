package com.ixrilix.android.ads.controllers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The full-screen ad that was received: its material URL and its end time.
 */
final class FullScreenAdMaterial {
	/**
	 * Its own buffer: setUrl copies the contents in, so later changes to the caller's buffer do
	 * not reach it.
	 */
	private final StringBuffer url = new StringBuffer();
	// end time of the ad ("et"), yyyyMMddHHmmss
	private final String endTime;

	FullScreenAdMaterial(FullScreenAdController controller) {
		endTime = controller.endTime.toString();
	}

	void setUrl(StringBuffer url) {
		this.url.setLength(0);
		this.url.append(url);
	}

	StringBuffer getUrl() {
		return url;
	}

	// An empty or unparsable end time never expires
	boolean isExpired() {
		if (endTime.length() == 0) {
			return false;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			// Non-lenient, so an out-of-range field such as month 13 fails to parse instead of
			// rolling over, and the ad then never expires.
			format.setLenient(false);
			Date end = format.parse(endTime);
			// Expired only strictly after the end time, which is read in the device's default time
			// zone.
			return new Date().after(end);
		} catch (ParseException e) {
			return false;
		}
	}

	// Clears the URL so that the next ad is fetched
	void reset() {
		url.setLength(0);
	}
}
