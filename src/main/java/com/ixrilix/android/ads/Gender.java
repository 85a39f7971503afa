/*
 * User gender with two values; AdManager starts with EMale.
 */
package com.ixrilix.android.ads;

/**
 * 用户性别
 */
public enum Gender {
	EMale, EFemale
}
