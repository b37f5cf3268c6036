/*
 * Stand-in for the AdMob SDK 6 (com.google.ads), an ad service that no registry serves.
 * Only the members that AdmobController and AdmobInterstitial call.
 */
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
