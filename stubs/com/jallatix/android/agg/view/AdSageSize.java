// Stand-in for the ad aggregator host program, which loads Adapter06; not this project's code.
package com.jallatix.android.agg.view;

/**
 * The ad slot sizes an aggregator layout can ask its adapter for.
 */
public enum AdSageSize {
	AdSageSize_Auto,
	AdSageSize_320X50,
	AdSageSize_480X75,
	AdSageSize_540X84,
	AdSageSize_640X100,
	AdSageSize_728X90,
	AdSageSize_Interstitial
}
