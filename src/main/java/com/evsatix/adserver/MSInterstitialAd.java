/*
 * Picks an interstitial ad from the session's list by weighted random choice, then either shows it
 * in MSInterstitialActivity or hands it to AdmobInterstitial. Callers run requestInterstitialAd
 * first and presentFromViewController once a load is reported; presenting fails unless both steps
 * succeeded. Load, failure and presentation events go to one static listener list shared by every
 * instance, so setAdListener affects all of them.
 */
package com.evsatix.adserver;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MSInterstitialAd {
	
	/* Static values */
	public final static int INTERSTITIAL_SLOT_ID_LOW_PORTRAIT = 31;
	public final static int INTERSTITIAL_SLOT_ID_LOW_LANDSCAPE = 32;
	public final static int INTERSTITIAL_SLOT_ID_HIGHT_PORTRAIT = 34;
	public final static int INTERSTITIAL_SLOT_ID_HIGHT_LANDSCAPE = 33;
	
	public final static int INTERSTITIAL_ERROR_NO_AD_AVAILABLE = 1;
	public final static int INTERSTITIAL_ERROR_ADMOB_REQUEST = 2;
	public final static int INTERSTITIAL_ERROR_DID_FAIL_PRESENT = 3;
	
	public final static String INTERSTITIAL_ERROR_NO_AD_AVAILABLE_MSG = "All ads have been showed. The list is empty.";
	public final static String INTERSTITIAL_ERROR_NO_AD_AVAILABLE_FOR_SLOTID_MSG = "There is'n ads for this SlotId";
	
	/* Internal values */
	private boolean 		isLoaded = false;
	private boolean			retryIfFailToLoad;
	private int				timeout;
	private AdDef 			currentAd;
	private ArrayList<AdDef> listAds = new ArrayList<AdDef>();
	private AdmobInterstitial admobInterstitial;
	private static List<MSAdListener> AdListeners = new ArrayList<MSAdListener>();
	
	/* Log */
	private static final String LCAT = "ADSVENDOR";
	private Boolean debug = false;

	private void printLog(String msg){
		if(debug){
			Log.i(LCAT, msg);
		}
	}
	
	//Constructors & setter & getters methods
	private Activity activity;

	public MSInterstitialAd(Activity activity){	
		this.activity = activity;
		init();
	}
	
	private void init(){
		// get the list of interstitial ads from the session
		listAds = AdsSessionController.getInterstitalBySlotId();
	}
	
	public Activity getActivity(){
		return activity;
	}

	// retryIfFailToLoad Gets and sets
	public void setRetryIfFailToload(boolean value) {
		this.retryIfFailToLoad = value;
	}

	public boolean getRetryIfFailToload() {
		return this.retryIfFailToLoad;
	}
	
	//timeout properties getters and setters
	public void setTimeout(int value){
		this.timeout = value;
	}
	
	public int getTimeout(){
		return this.timeout;
	}
	
	public boolean isLoaded(){
		return this.isLoaded;
	}
	
	// Random select AD from defined quota
    private AdDef getAd() {

    	int maxAccumulated = 0;
    	int minAccumulated = 0;
    	int RangeMin 	   = 0;
    	int RangeMax 	   = 0;
    	int selected 	   = 0;
    	
    	final class range{//inner helper class
			public int index = 0;
			public int min;
			public int max;
			
			range(int i, int rangeMin, int rangeMax){
				index	=	i;
				min	=	rangeMin;
				max = rangeMax;
			}
		}
    	final ArrayList<range> list = new ArrayList<range>();

    	// Removes from listAds, for later requests too, each ad whose effective frequency f is not
    	// 0 once impressions reach f + 100 (f = 5 goes at 105). Each remaining ad gets a half-open
    	// range as wide as its weight. Decrementing i keeps the next ad from being skipped after a
    	// removal.
    	for (int i = 0; i < listAds.size(); i++) {
    		AdDef ad = listAds.get(i);
    		if((ad.getEffectiveFrequency() + 100 <= ad.getImpressions()) && ad.getEffectiveFrequency() != 0){
    			listAds.remove(i--);
    		} else {
    			RangeMin = maxAccumulated;    			
    			maxAccumulated = maxAccumulated + listAds.get(i).getWeight();
    			RangeMax = maxAccumulated;
    			list.add(new range(i, RangeMin, RangeMax));
    		}
    	}
    	
    	if (list.isEmpty()) {
    		return null;
    	}
    	
    	// minAccumulated stays 0, so random is an integer in [0, total weight). With weights 3 and
    	// 1 the ranges are [0,3) and [3,4), so 0 to 2 pick the first ad and 3 picks the second, a
    	// 75/25 split.
    	int random = (int) (Math.random() * (maxAccumulated - minAccumulated)) + minAccumulated;
    	
    	// Buscamos el index del ad que hay que mostrar
    	for (int i = 0; i < list.size(); i++) {
    		int min = list.get(i).min;
    		int max = list.get(i).max;
    		if(min <= random && random < max){
    			selected = list.get(i).index;
    			break;
    		}
    	}
    	
    	// If every remaining weight is 0, no range contains random and selected stays 0, so the
    	// first remaining ad is returned.
    	return listAds.get(selected);
    }
    
    public void requestInterstitialAd() {
    	// An empty list and a list emptied by the quota filter both fail with
    	// INTERSTITIAL_ERROR_NO_AD_AVAILABLE, but with different messages.
    	if(listAds.size() > 0){
    		currentAd = getAd();
    		if(currentAd != null){
    			// Types inside the in-house id range need no further fetch and are reported loaded
    			// at once; other types go to AdmobInterstitial along with this object.
    			if(currentAd.getType() <= BannerView.MSAdTypeMAXID && currentAd.getType() >= BannerView.MSAdTypeMINID){
    				interstitialAdDidLoad();
    			}else {
    				admobInterstitial = new AdmobInterstitial(this, currentAd);
    			}
    		}else{
    			printLog("No quedan anuncios para mostrar de la lista actual.");
    			didFailWithError(INTERSTITIAL_ERROR_NO_AD_AVAILABLE, INTERSTITIAL_ERROR_NO_AD_AVAILABLE_MSG);
    		}
    	}else{
    		printLog("No hay anuncios para el INTERSTITIAL_ID seleccionado.");
    		didFailWithError(INTERSTITIAL_ERROR_NO_AD_AVAILABLE, INTERSTITIAL_ERROR_NO_AD_AVAILABLE_FOR_SLOTID_MSG);
    	}
    }

    
	/*
	 * Present Interstitial
	 * Shows the ad loaded by requestInterstitialAd(); the listener's
	 * interstitialAdDidLoad is called once the content is loaded.
	 */
	public boolean presentFromViewController() {
		printLog("****************  call to MSInterstitial.presentFromViewController() ");
		
		if(isLoaded && currentAd != null){
			// Impressions are counted before the launch, so a failed start still uses up quota.
			currentAd.incImpressions();
			if(currentAd.getType() <= BannerView.MSAdTypeMAXID && currentAd.getType() >= BannerView.MSAdTypeMINID){
				try {
					Intent intent = new Intent(activity, MSInterstitialActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("CONTENT", currentAd.getContent());  
					// Listeners hear this before the activity starts. Clearing currentAd next
					// makes later calls return false until a new request, while isLoaded stays
					// true.
					interstitialAdWillPresentScreen();
					currentAd = null;	
					activity.startActivity(intent);
				} catch (Exception e) {
					printLog("****************  Failed to launch Interstitial Activity " + e.getMessage());
					currentAd = null;
					return false;
				}
			}else{
				printLog("****************  call to admob show() ");
				currentAd = null;
				admobInterstitial.show();
			}
		}else{
			printLog("****************  isLoaded: " + isLoaded + "currentAdd: " + currentAd);
			return false;
		}
		return true;
	}
	
	//AdListener
	// Attach listener, in place of the one set before
	public static void setAdListener(MSAdListener listener) {
		// Clearing first keeps at most one listener, and because the list is static the last call
		// wins for every instance.
		AdListeners.clear();
		AdListeners.add(listener);
	}
	
	// call this method to indicate that the ad was loaded
	public void interstitialAdDidLoad() {
		isLoaded = true;
		for (MSAdListener listener : AdListeners)
			listener.interstitialAdDidLoad();
	}

	// call this method to indicate there was an error
	public void didFailWithError(int errorCode, String errorMessage) {
		isLoaded = false;
		for (MSAdListener listener : AdListeners)
			listener.didFailWithError(errorCode, errorMessage);
	}

	// call this method to indicate that the interstitial will be shown
	public void interstitialAdWillPresentScreen() {
		for (MSAdListener listener : AdListeners)
			listener.interstitialAdWillPresentScreen();
	}

	public void interstitialAdWillLeaveApplication() {
	}

	public void interstitialAdDidDismissScreen() {
	}
}
