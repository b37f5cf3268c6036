/*
 * Callbacks for an interstitial's load, failure and imminent display.
 */
package com.evsatix.adserver;

public interface MSAdListener {
	
	void interstitialAdDidLoad();
	
	void didFailWithError(int errorCode, String errorMessage);
	
	void interstitialAdWillPresentScreen();
}
