/*
 * Stand-in for the AdMob SDK 6 (com.google.ads), an ad service that no registry serves.
 * Only the members that AdmobController and AdmobInterstitial call.
 */
package com.google.ads;

public class AdSize {
	/**
	 * No width or height, unlike the SDK's AdSize.
	 */
	public static final AdSize SMART_BANNER = new AdSize();
}
