/*
 * Stand-in for the AdMob SDK 6 (com.google.ads), an ad service that no registry serves.
 * Only the members that AdmobController and AdmobInterstitial call.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	private final String adUnitId;
	AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answer(this, adUnitId);
	}

	/**
	 * Opens no screen, unlike the SDK.
	 */
	public void show() {
		if (listener != null)
			listener.onPresentScreen(this);
	}
}
