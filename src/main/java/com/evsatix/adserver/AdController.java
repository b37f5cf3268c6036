/*
 * Chooses how the banner's current ad is rendered and relays load results back to the BannerView.
 * The constructor copies the activity, ad, context and container from the BannerView, then calls
 * handleAd, which builds an AdMSController for types in BannerView's MS id range and an
 * AdmobController otherwise. Those controllers read the shared ad and container through this
 * object and report back through didLoadAd or didFailToLoad.
 */
package com.evsatix.adserver;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class AdController {
	private BannerView bannerView;
	private Context context;
	private FrameLayout adView;
	private Activity activity;
	public AdDef ad;
	
	private AdMSController adms;
	private AdmobController admob;
	
	public Context getContext() {return this.context;}
	
	public AdController(BannerView pBannerView)
	{
		bannerView = pBannerView;
		this.activity = bannerView.getActivity();
		ad = bannerView.getCurrentAd();
		context = bannerView.getContext();
		adView = pBannerView.getAdView();
		// Must run last, because the new controller reads ad, context and adView through this
		// object's getters.
		handleAd();
	}
	
	
	
	public void handleAd()
	{
		// types inside the MS id range are served by the web view, the rest by AdMob
		Boolean isMSAd = (ad.getType() <= BannerView.MSAdTypeMAXID)& (ad.getType() >= BannerView.MSAdTypeMINID);
		// Both bounds are inclusive, so a type equal to MSAdTypeMINID or MSAdTypeMAXID still takes
		// the web view path.
		if(isMSAd)
		{
			if(admob != null)
			{
				admob.destroy();
				admob = null;
			}
			new AdMSController(this);
		}
		else
		{
			if(adms != null)
			{
				adms = null;
			}
			new AdmobController(this);	
		}
			
	}
	
	
	public FrameLayout getAdView()
	{
		return adView;
	}
	
	public Activity getActivity()
	{
		return this.activity;
	}

	public void didLoadAd(AdDef ad)
	{
		this.bannerView.didLoadAd(ad);
	}

	public void didFailToLoad(AdDef ad)
	{
		this.bannerView.didFailToLoadAd(ad);
	}

	public void willPresentFullScreenModal()
	{
		
	}

	public void didDismissFullScreenModal()
	{
		
	}

	public void willDismissFullScreenModal(){
		
	}

	public void adWasClicked(final AdDef ad){

	}
}
