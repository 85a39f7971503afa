/*
 * Holds one location fix copied from an Android Location; until a fix exists, the values are zeros
 * and the source is empty.
 */
package com.ixrilix.android.ads;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location of the device, as reported to the LBS server.
 */
public class LbsData {

	// 定位来源（gps、network），无定位时为空
	public String lct = "";
	public double lon = 0;
	public double lat = 0;
	public float acc = 0;
	public long time = 0;

	public LbsData() {
	}

	public LbsData(Location location) {
		lct = location.getProvider();
		lon = location.getLongitude();
		lat = location.getLatitude();
		acc = location.getAccuracy();
		time = location.getTime();
	}

	/**
	 * Leaves the source out of the JSON; a value JSONObject rejects, such as NaN, yields "{}".
	 */
	public String toJson() {
		try {
			return new JSONObject().put("lon", lon).put("lat", lat).put("acc", acc).put("time", time).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
