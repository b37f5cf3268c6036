/*
 * Renders an HTML ad in a WebView placed in the AdController's container. Everything happens in
 * the constructor: it sizes the view, wires a touch listener that opens the ad's destination,
 * wires a client that reports load errors, loads the content, swaps the view into the container
 * and reports success. didLoadAd is called right after loading starts, so onReceivedError can
 * still call didFailToLoad afterwards for the same ad.
 */
package com.evsatix.adserver;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class AdMSController  {
	private WebView webContent;
	private AdController adController;
	
	private class AdMSCallbackHandler extends CallbackHandler
	{
		public AdMSCallbackHandler() {}

		@Override
		public void parseResponse(String pResponse)
		{
		}
	}

	/**
	 * Its parseResponse is empty, so any response passed to it is ignored.
	 */
	private CallbackHandler callback = new AdMSCallbackHandler();

	public AdMSController(AdController pAdController)
	{
		this.adController = pAdController;
		webContent = new WebView(this.adController.getContext());
		
		// 320dp banner width converted to pixels
		Resources r = this.adController.getContext().getResources();
		final float scale = r.getDisplayMetrics().density;
		// Fixed 320dp width converted to pixels, for example 320 × 1.5 = 480 px or 320 × 2.0 = 640
		// px; the cast truncates any fraction.
		int dpAsPixels = (int) (320.f * scale);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpAsPixels, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		webContent.setLayoutParams(lp);
		
		webContent.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && !TextUtils.isEmpty(adController.ad.getDestinationUrl())) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(adController.ad.getDestinationUrl()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					webContent.getContext().startActivity(intent);
				}
				// Returning false lets the WebView still process the event. The intent is started
				// once a tap ends, and only when the ad has a destination.
				return false;
			}
		});
		// Any page load error is logged and reported as a failure for the current ad, then passed
		// to the default handling.
		webContent.setWebViewClient(new WebViewClient() {
		    @Override
			public void onReceivedError(WebView view, int errorCode,
		            String description, String failingUrl) {
		        Log.i(AdsConstant.LOG_TAG,"error code:"+errorCode+"\n"+description+"\n"+failingUrl);
		        adController.didFailToLoad(adController.ad);
		        super.onReceivedError(view, errorCode, description, failingUrl);
		    }
		});
		
		webContent.setBackgroundColor(Color.TRANSPARENT);
        // The ad's HTML is loaded directly from the string, using "." as the base URL for relative
        // links.
        webContent.loadDataWithBaseURL(".", pAdController.ad.getContent(), "text/html", "UTF-8", null);
        // Only the child at index 0 is removed, so this relies on the container holding at most
        // one ad view at a time, as the AdMob path also assumes.
        if(adController.getAdView().getChildCount() > 0)
        	adController.getAdView().removeViewAt(0);
        adController.getAdView().addView(webContent);
        adController.didLoadAd(adController.ad);
	}
	
	class JavaScriptInterface {
		@SuppressWarnings("unused")
		public void getContentWidth(String value) {
			if (value != null) {
				// value is a pixel width; Integer.parseInt throws NumberFormatException for
				// non-numeric text such as "320px".
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Integer.parseInt(value), FrameLayout.LayoutParams.WRAP_CONTENT);
				webContent.setLayoutParams(lp);
			}
		}
	}
}
