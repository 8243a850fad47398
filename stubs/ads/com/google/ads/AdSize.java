/*
 * Stand-in for the ad service's AdSize (an ad service is not rebuilt here): only the banner size
 * that RM_MainActivity asks for.
 */
package com.google.ads;

public class AdSize {
	/**
	 * Only this size here; the library defines several others.
	 */
	public static final AdSize SMART_BANNER = new AdSize();
}
