/*
 * Stand-in for the AdMob SDK 6 (com.google.ads), an ad service that no registry serves.
 * Only the members that AdmobController and AdmobInterstitial call.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Draws nothing, unlike the SDK's AdView.
 */
public class AdView extends View implements Ad {
	private final String adUnitId;
	AdListener listener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answer(this, adUnitId);
	}

	public void destroy() {
		listener = null;
	}
}
