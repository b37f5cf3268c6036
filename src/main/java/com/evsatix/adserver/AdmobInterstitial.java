/*
 * Loads an AdMob interstitial for one ad definition, using its publisherId property, and forwards
 * SDK events to the MSInterstitialAd that requested it. Loading starts in the constructor, and
 * show should be called only after interstitialAdDidLoad has fired.
 */
package com.evsatix.adserver;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class AdmobInterstitial implements AdListener {
	private InterstitialAd interstitial;
	private MSInterstitialAd interstitialManager;
	private AdDef adRequested;
	private static final String LCAT = "AD_INTERSTITIAL";
	
	public AdmobInterstitial(MSInterstitialAd pInterstitialManager, AdDef pAd)
	{
		adRequested = pAd;
		AdPropertiesDef adProp = adRequested.getProperties();
		interstitialManager = pInterstitialManager;
		final String ADMOB_CODE_INTERSTICIAL = adProp.get("publisherId");
		interstitial = new InterstitialAd(interstitialManager.getActivity(), ADMOB_CODE_INTERSTICIAL);
		AdRequest adRequest = new AdRequest();
		interstitial.loadAd(adRequest);
		// The listener is attached after loadAd is called, so events are delivered to this object
		// only from this point on.
		interstitial.setAdListener(this);
	}
	
	public void show(){
    	interstitial.show();
    }
	
	@Override
	public void onReceiveAd(Ad ad) {
	    // Forwards the event only when it comes from this object's own interstitial instance.
	    if (ad == interstitial) {
	    	interstitialManager.interstitialAdDidLoad();
	    }
	}
	
	@Override
	public void onDismissScreen(Ad ad) {
		interstitialManager.interstitialAdDidDismissScreen();
	}
	
	@Override
	public void 	onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) { 
		// INTERSTITIAL_ERROR_ADMOB_REQUEST is passed with the SDK error enum's name as the message.
		interstitialManager.didFailWithError(MSInterstitialAd.INTERSTITIAL_ERROR_ADMOB_REQUEST, error.name());
	}
	
	@Override
	public void 	onLeaveApplication(Ad ad) { 
		interstitialManager.interstitialAdWillLeaveApplication();
	}
	
	@Override
	public void onPresentScreen(Ad ad) { 
		interstitialManager.interstitialAdWillPresentScreen();
	}
}
