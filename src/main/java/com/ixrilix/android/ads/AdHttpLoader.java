/*
 * Opens HttpURLConnections with 20 second connect and read timeouts. request posts form parameters
 * and keeps the answer's cookies on the instance, while openStream makes a plain GET. Both throw
 * IOException for any status other than 200 and hand the open body stream to the caller, who must
 * close it.
 */
package com.ixrilix.android.ads;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP access of the SDK: the ad request (POST, keeping the answer's cookies) and plain GETs.
 */
public class AdHttpLoader {

	private static final int TIMEOUT = 20000;

	private String extraParams = "";

	public AdHttpLoader(Context context) {
	}

	/**
	 * Posts the ad request and returns the (gzipped) answer.
	 */
	public InputStream request(String url, String params, String adSpaceId) throws IOException {
		LogUtil.addLog(Utils.concatString("request ", adSpaceId, " from ", url));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(params.getBytes("utf-8"));
		out.close();
		// Checked before the cookies are read, so a failed request leaves extraParams as the
		// previous answer set it.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(Utils.concatString("HTTP ", conn.getResponseCode(), " from ", url));
		}
		// Every Set-Cookie value is joined with "|||", the separator Utils.splitTrackUrl splits
		// on; the header key is matched case-insensitively. Cookies a=1 and b=2 give a=1|||b=2.
		StringBuffer cookies = new StringBuffer();
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					if (cookies.length() > 0) {
						cookies.append("|||");
					}
					cookies.append(cookie);
				}
			}
		}
		// Overwritten on each successful request, and left empty when the answer set no cookies.
		extraParams = cookies.toString();
		return conn.getInputStream();
	}

	/**
	 * @return the cookies of the last answer, joined by "|||"
	 */
	public String getExtraParams() {
		return extraParams;
	}

	public static InputStream openStream(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(Utils.concatString("HTTP ", conn.getResponseCode(), " from ", url));
		}
		return conn.getInputStream();
	}

	public static void closeStream(InputStream in) {
		Utils.closeStream(in);
	}
}
