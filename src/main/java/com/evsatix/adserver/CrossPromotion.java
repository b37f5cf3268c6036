/*
 * Builds a request URL from app, device, locale and network details and shows that page in an
 * embedded WebView, with a small spinner overlaid during loads. Every constructor runs init, which
 * fills the URL and builds the views, but nothing is fetched until prepareBanner is called. Load
 * results reach two empty hook methods meant for overriding. Only links inside the ads domain stay
 * in the view; others open through an ACTION_VIEW intent.
 */
package com.evsatix.adserver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.security.MessageDigest;
import java.util.Locale;

public class CrossPromotion extends FrameLayout {

	private WebView webContent;
	private ProgressBar progressbar;
	private CrossPromotion self;
	private String URL_PROMOTION_PROVIDER;
	private static final String MSADSDOMAIN = "adsvendor.example"; 


	/**
	 * {VARIABLE}--> These placeholders are replaced with the actual values.
	 */
	private String APPID = AdsSessionController.getApplicationId();
	/**
	 * Tokens are filled by plain string replace in init, so only the values passed through
	 * Uri.encode there, connection type and model, are escaped.
	 */
	private static final String uriTemplate ="http://www.adsvendor.example/appads.aspx?app={APPID}&bundleVersion={BUNDLEVERSION}&lang={LANGUAGE}&udid={DEVICEID}&country={COUNTRY}&MSAdsVersion={SDKVERSION}&connectionType={CONNECTIONTYPE}&model={DEVICEMODEL}&systemName={OS}&systemVersion={OSVERSION}";

	public CrossPromotion(Context ctx) {
		super(ctx);
		// Field initializers, APPID among them, run after super returns and before init, so init
		// already sees the application id.
		init();
	}

	public CrossPromotion(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	public CrossPromotion(Context ctx, AttributeSet attrs, int DefStyle) {
		super(ctx, attrs, DefStyle);
		init();
	}

	/**
	 * Empty hook called when the WebView reports a load error; override it to handle failures.
	 */
	public void crossPromotionView(CrossPromotion crosspromotion, int errorCode, String description, String failingUrl) {
	}

	public void crossPromotionViewDidLoad(CrossPromotion crosspromotion) {
	}

    /**
     * Starts the fetch, since construction loads nothing; calling it again reloads the URL fixed
     * in init.
     */
    public void prepareBanner() {
		webContent.loadUrl(URL_PROMOTION_PROVIDER);
    }	
	
	private void init() {
		// Prepare the URI	
		URL_PROMOTION_PROVIDER = uriTemplate.replace("{CONNECTIONTYPE}", Uri.encode(getNetworkType()));
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{APPID}", this.APPID);
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{BUNDLEVERSION}", "1");
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{LANGUAGE}", Locale.getDefault().getLanguage());
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{DEVICEID}", getDeviceID());
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{COUNTRY}", Locale.getDefault().getCountry());
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{OS}", "android");
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{OSVERSION}", Build.VERSION.RELEASE);
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{DEVICEMODEL}", Uri.encode(Build.MODEL));
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{SDKVERSION}", "1");
		URL_PROMOTION_PROVIDER = URL_PROMOTION_PROVIDER.replace("{ISOFUSCATED}", "0");
		
		// Create the WebView
		webContent = new WebView(getContext());
		webContent.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
		         // progressbar is created later in init, but this fires only once a load starts,
		         // which needs prepareBanner after construction.
		         progressbar.setVisibility(VISIBLE );
		         super.onPageStarted(view, url, favicon);
				 Log.i(AdsConstant.LOG_TAG, "Page load starting");
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				crossPromotionView(self, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(AdsConstant.LOG_TAG, url);
				progressbar.setVisibility(GONE );
				crossPromotionViewDidLoad(self);
				Log.i(AdsConstant.LOG_TAG, "Page load Finish");
			}
			
			 // Links outside the ads domain are opened in the external browser
			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 // Returning true in both branches keeps the WebView from loading the link by itself,
			 // so ads-domain links are reloaded here explicitly.
			 if (!isAdsDomain(url)) {
			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			 browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 view.getContext().startActivity(browserIntent);    
			 } else {
			 view.loadUrl(url);
			 }
			 return true;
			 }
		});

		this.addView(webContent);

		progressbar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmallInverse);
		LayoutParams params = new LayoutParams(40, 40);
		progressbar.setLayoutParams(params);		
		progressbar.setVisibility(GONE );
		this.addView(progressbar);
		self = this;
	}

    
    
    /**
     * Returns a 32-character lowercase hex MD5 of the Android ID followed by the telephony device
     * ID. A null device ID is swapped for a fixed placeholder before hashing, and any hashing
     * failure returns a fixed fallback instead.
     */
    private String getDeviceID() {
    	TelephonyManager tm = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    	String device_id = tm.getDeviceId();
    	
    	if (device_id == null) {
    		device_id = "000000000000000";
    	}
    	
    	String android_id = Settings.System.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	String concatenatedID = android_id + device_id;
    	try {
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		md.update(concatenatedID.getBytes());

    		byte[] id_md5 = md.digest();

    		StringBuffer sb = new StringBuffer();
    		for (int i = 0; i < id_md5.length; i++){
    		    // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
    		    // byte 0x0a becomes 0x10a, then "10a", then "0a".
    		    sb.append(Integer.toString((id_md5[i] & 0xff) + 0x100, 16).substring(1));
    		}
    		return(sb.toString());
    	} catch (Exception e) {
    		Log.e(AdsConstant.LOG_TAG, e.getMessage());
    		return("000000000000000");
    	}
    }

    /**
     * Accepts the domain itself or any subdomain; the required dot rejects hosts such as
     * notadsvendor.example. URLs with no host, such as mailto links, count as outside the domain.
     */
    private static boolean isAdsDomain(String url) {
    	String host = Uri.parse(url).getHost();
    	if (host == null) {
    		return false;
    	}
    	host = host.toLowerCase(Locale.US);
    	return host.equals(MSADSDOMAIN) || host.endsWith("." + MSADSDOMAIN);
    }

    /**
     * Unlisted network types, including ones added in later platform versions, give an empty
     * label.
     */
    private String getNetworkType() {
    	TelephonyManager teleMan = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    	int networkType = teleMan.getNetworkType();
    	String networkName = "";
    	switch(networkType) {
    	case TelephonyManager.NETWORK_TYPE_UNKNOWN: networkName = "Unknown"; break;
    	case TelephonyManager.NETWORK_TYPE_GPRS: networkName = "GPRS"; break;
    	case TelephonyManager.NETWORK_TYPE_EDGE: networkName = "EDGE"; break;
    	case TelephonyManager.NETWORK_TYPE_UMTS: networkName = "UMTS"; break;
    	case TelephonyManager.NETWORK_TYPE_CDMA: networkName = "CDMA"; break;
    	case TelephonyManager.NETWORK_TYPE_EVDO_0: networkName = "EVDO rev. 0"; break;
    	case TelephonyManager.NETWORK_TYPE_EVDO_A: networkName = "EVDO rev. A"; break;
    	case TelephonyManager.NETWORK_TYPE_1xRTT: networkName = "1xRTT"; break;
    	case TelephonyManager.NETWORK_TYPE_HSDPA: networkName = "HSDPA"; break;
    	case TelephonyManager.NETWORK_TYPE_HSUPA: networkName = "HSUPA"; break;
    	case TelephonyManager.NETWORK_TYPE_HSPA: networkName = "HSPA"; break;
    	case TelephonyManager.NETWORK_TYPE_IDEN: networkName = "iDen"; break;
    	case TelephonyManager.NETWORK_TYPE_EVDO_B: networkName = "EVDO rev. B"; break;
    	case TelephonyManager.NETWORK_TYPE_LTE: networkName = "LTE"; break;
    	case TelephonyManager.NETWORK_TYPE_EHRPD: networkName = "eHRPD"; break;
    	case TelephonyManager.NETWORK_TYPE_HSPAP: networkName = "HSPA+"; break;
    	default: networkName = ""; break;
    	}
    	return networkName;
    }
}
