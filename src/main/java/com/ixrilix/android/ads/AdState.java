/*
 * Names three ad states: idle, ad received and ad refreshing.
 */
package com.ixrilix.android.ads;

/**
 * 广告状态
 */
public enum AdState {
	EIdle, EReceiveAd, ERefreshAd
}
