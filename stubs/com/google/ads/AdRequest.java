/*
 * Stand-in for the AdMob SDK 6 (com.google.ads), an ad service that no registry serves.
 * Only the members that AdmobController and AdmobInterstitial call.
 */
package com.google.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode { INVALID_REQUEST }

	public AdRequest addTestDevice(String deviceId) {
		return this;
	}

	/** Answers later on the main looper, never inside the call: an ad when the ad unit id is given. */
	static void answer(final Ad ad, final String adUnitId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AdListener listener = ad instanceof AdView ? ((AdView) ad).listener : ((InterstitialAd) ad).listener;
				if (listener == null)
					return;
				// Any non-empty id succeeds; the SDK asks its servers.
				if (adUnitId == null || adUnitId.isEmpty())
					listener.onFailedToReceiveAd(ad, ErrorCode.INVALID_REQUEST);
				else
					listener.onReceiveAd(ad);
			}
		});
	}
}
