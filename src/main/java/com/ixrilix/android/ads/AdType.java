/*
 * Seven ad types: none, text, three image formats and two HTML5 kinds.
 */
package com.ixrilix.android.ads;

/**
 * 广告类型
 */
public enum AdType {
	EAdNONE, EAdTXT, EAdJPG, EAdPNG, EAdGIF, EAdHTML5, EAdIHTML5
}
