package com.ixrilix.android.ads.views;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the track file ad_download_<yyyyMMddHHmmss>_<id>.txt of one
 * download, unless it is too old.
 */
final class DownloadFileFilter implements FilenameFilter {
	private static final String PREFIX = "ad_download_";
	private final String suffix;

	// receiver, context: the receiver that looks for the file, and its context
	DownloadFileFilter(AdCompleteReceiver receiver, Context context, long downloadId) {
		// Example: id 42 gives "_42.txt", so a name ending "_142.txt" does not match, thanks to
		// the underscore.
		suffix = "_" + downloadId + ".txt";
	}

	public boolean accept(File dir, String name) {
		if (!name.startsWith(PREFIX) || !name.endsWith(suffix)) {
			return false;
		}
		String time = name.substring(PREFIX.length(), name.length() - suffix.length());
		// Exactly 14 characters, the length of yyyyMMddHHmmss, before the age check.
		return time.length() == 14 && !AdCompleteReceiver.isExpired(time);
	}
}
