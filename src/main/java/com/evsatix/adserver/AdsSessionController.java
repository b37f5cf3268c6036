/*
 * Holds one process-wide ad session in static fields. setApplicationId picks banner and
 * interstitial slot ids from screen density and orientation, starts usage tracking and creates an
 * AdsRequest, whose download begins at once. When that request finishes, its overridden hooks set
 * loadedAds and notify every registered listener. setApplicationId must run before the slot
 * lookups or tracking methods, because they dereference the request and usageClient fields it
 * sets.
 */
package com.evsatix.adserver;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.evsatix.usagetrackingclient.UsageClient;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdsSessionController {
	private static String APPID;
	private static int BANNER_SLOT_ID;
	private static int INTERSTITIAL_SLOT_ID;
	private static Timestamp SESSION_START;
	private static Context CONTEXT;
	private static UsageClient usageClient;
	private static AdsRequest request;
	private static boolean loadedAds = false;
	/**
	 * Duplicates are allowed and each copy is notified. Listeners should register before the
	 * response arrives, since no past result is replayed; late callers can check isLoadedAds.
	 * Callbacks must not register or unregister listeners, because the for-each loops would then
	 * throw ConcurrentModificationException.
	 */
	private static List <onAdsReadyListener> readyListeners = new ArrayList<onAdsReadyListener>();
	
	public static void registerAdsReadyListener(onAdsReadyListener listener){
		readyListeners.add(listener);
	}
	
	public static void unregisterAdsReadyListener(onAdsReadyListener listener){
		readyListeners.remove(listener);
	}
	
	private static void onAdsReady(){
    	for (onAdsReadyListener listener : readyListeners){
    		listener.onAdsReady();
    	}
    }
	private static void onAdsReadyFailed(){
    	for (onAdsReadyListener listener : readyListeners){
    		listener.onAdsReadyFailed();
    	}
    }
	
	public static ArrayList<AdDef> getAdsBySlotId(){
		return request.getAdsBySlotId(BANNER_SLOT_ID);
	}
	
	public static ArrayList<AdDef> getInterstitalBySlotId(){
		return request.getAdsBySlotId(INTERSTITIAL_SLOT_ID);
	}
	
	public static void detectHomeButtonEvent(){
		usageClient.detecHomeButtonPressed(CONTEXT);
	}
	
	public static void stopTracking(){
		usageClient.stop(CONTEXT);
	}
	
	public static void enableTracking(){
		usageClient.enableTracking(CONTEXT);
	}
	
	public static void pauseTracking(){
		usageClient.pauseTracking();
	}
	
	public static boolean setApplicationId(Context context, String appid) {
		APPID = appid;
		CONTEXT = context;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Low and medium density map to the low-density slots; high, xhigh and every other density
		// fall through to the high-density slots. Orientation is read only here, so after a later
		// rotation the interstitial slot chosen at this call stays in place.
		switch (metrics.densityDpi){
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_LOW://baja densidad
				BANNER_SLOT_ID = BannerView.BANNER_SLOT_ID_LOW_DENSITY;
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					INTERSTITIAL_SLOT_ID = MSInterstitialAd.INTERSTITIAL_SLOT_ID_LOW_LANDSCAPE;
				else
					INTERSTITIAL_SLOT_ID = MSInterstitialAd.INTERSTITIAL_SLOT_ID_LOW_PORTRAIT;
				break;
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_XHIGH:
			default://tvdpi, xxhdpi and the other densities
				BANNER_SLOT_ID = BannerView.BANNER_SLOT_ID_HIGHT_DENSITY;
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					INTERSTITIAL_SLOT_ID = MSInterstitialAd.INTERSTITIAL_SLOT_ID_HIGHT_LANDSCAPE;
				else
					INTERSTITIAL_SLOT_ID = MSInterstitialAd.INTERSTITIAL_SLOT_ID_HIGHT_PORTRAIT;				
				break;
		}
		Log.i(AdsConstant.LOG_TAG,"********* INTERSTITIAL_SLOT_ID: " + INTERSTITIAL_SLOT_ID +" ****************");
		
		Date date = new Date();
		// Marks the session start; each call replaces it.
		SESSION_START= new Timestamp(date.getTime());
    	usageClient = new UsageClient();
    	usageClient.initialize(CONTEXT, APPID);
		// Replaces any previous request; the new one starts downloading from its constructor, and
		// its hooks update loadedAds and notify listeners.
		request = new AdsRequest(context, appid);
		
		return true;
	}
	
	public static String getApplicationId(){
		return APPID;
	}
	public static int getBannerSlotID() {
		return BANNER_SLOT_ID;
	}

	public static Timestamp getStartSesion() {
		return SESSION_START;
	}

	public static boolean isLoadedAds(){
		return loadedAds;
	}
	
	/**
	 * Static nested subclass that routes AdsDownload's result hooks into the controller's static
	 * flag and listener list.
	 */
	public static class AdsRequest extends AdsDownload{

		public AdsRequest(Context context, String AppID) {
			super(context, AppID);
		}

		@Override
		public void didLoadXML(ArrayList<AdDef> Ads) {
			loadedAds = true;
			Log.i(AdsConstant.LOG_TAG,"********* Lista de ads numero: " + Ads.size() +" ****************");
			onAdsReady();
		}

		@Override
		public void didFailLoadXML(int hashcode, String reason) {
			loadedAds = false;
			onAdsReadyFailed();			
		}
		
	}
}
