// Stand-in for the ad aggregator host program, which loads Adapter06; not this project's code.
package com.jallatix.android.agg.bean;

/**
 * The aggregator's setting for one ad network; key is the ad space id at that network.
 */
public class AdSageAggRation {

	public String key;

	public AdSageAggRation(String key) {
		this.key = key;
	}
}
