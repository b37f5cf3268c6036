/*
 * Shows an AdMob smart banner in the AdController's container, using the publisherId from the ad's
 * properties. Load results from the SDK come back through the AdListener methods, which forward
 * them to AdController. An interstitial is created with a fixed id but is only requested by
 * makeInterstitialRequest, so showInstersticial must follow a completed load. AdController calls
 * destroy when it switches to a web view ad.
 */
package com.evsatix.adserver;

import android.app.Activity;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

public class AdmobController implements AdListener {

	private AdController adController;
	private AdView adViewBanner;
	private Activity activity;
	private String ADMOB_CODE_BANNER;
	private String ADMOB_FORE_COLOR;
	private String ADMOB_BACK_COLOR;
	private static final String ADMOB_CODE_INTERSTICIAL = "YOUR_ADMOB_INTERSTITIAL_ID";
	
	public AdmobController(AdController pAdController)
	{
		adController = pAdController;
		// The ad's properties give publisherId, foreColor and backColor; a key they lack reads as
		// null.
		AdPropertiesDef adProp = adController.ad.getProperties();
		ADMOB_CODE_BANNER = adProp.get("publisherId");
		ADMOB_FORE_COLOR = adProp.get("foreColor");
		ADMOB_BACK_COLOR = adProp.get("backColor");
		activity = adController.getActivity();
		// Built here but not loaded; the request is sent only by makeInterstitialRequest.
		interstitial = new InterstitialAd(activity, ADMOB_CODE_INTERSTICIAL);
		setAdMobAdsBanner();	
	}
	
	private void setAdMobAdsBanner()	{
        adViewBanner = new AdView(activity, AdSize.SMART_BANNER, ADMOB_CODE_BANNER);
        adViewBanner.setAdListener(this);
        // Replaces whatever ad view is at index 0, so the banner takes the place of a previous web
        // view or banner.
        if(adController.getAdView().getChildCount() > 0)
        	adController.getAdView().removeViewAt(0);
        adController.getAdView().addView(adViewBanner);
        AdRequest adRequest = new AdRequest();
        // Loading is asynchronous; the result arrives through onReceiveAd or onFailedToReceiveAd.
        adViewBanner.loadAd(adRequest);
	}
    
	public void destroy()
	{
		adViewBanner.destroy();
	}

    
    public Boolean IntersticialIsAvailable = false;
    
    private InterstitialAd interstitial;
    public void makeInterstitialRequest() {
        AdRequest adRequest = new AdRequest();
        // Registers the emulator as a test device for this request.
        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
        adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
        interstitial.loadAd(adRequest);
    }
    public void showInstersticial(){
    	interstitial.show();
    }
	
    @Override
    public void onDismissScreen(Ad ad) {
		Log.d("MY_TEST_LOG", "onDismissScreen");
	}
	
	@Override
	public void onLeaveApplication(Ad ad) {
		Log.d("MY_TEST_LOG", "onLeaveApplication");
	}
	
	@Override
	public void onPresentScreen(Ad ad) {
		Log.d("MY_TEST_LOG", "onPresentScreen");
	}
	
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// Disabled on both failure and success, and the outcome is then forwarded to AdController.
		adViewBanner.setEnabled(false);
		adController.didFailToLoad(adController.ad);
	}
	
	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("MY_TEST_LOG", "Did Receive Ad");
		adViewBanner.setEnabled(false);
		adController.didLoadAd(adController.ad);
	}
	
}
