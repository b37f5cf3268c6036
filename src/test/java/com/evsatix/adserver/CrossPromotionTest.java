/*
 * Checks CrossPromotion without a server. prepareBanner loads a URL built from the session's app
 * id and device facts into a WebView. Its WebViewClient toggles a progress view and calls the
 * subclass's load and error hooks. Links go either to the browser or stay in the WebView.
 */
package com.evsatix.adserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by the anonymous subclass's hooks, so the test can see which CrossPromotion each hook
	 * received.
	 */
	private CrossPromotion loaded, failed;

	@Test
	public void loadsThePromotionPageWithAProgressBarAndKeepsOnlyAdsLinks() throws Exception {
		TestSupport.startSession("sampleapp"); // no server: the promotion page needs only the app id
		// 15 is NETWORK_TYPE_HSPAP, which must appear in the URL as HSPA+.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(15);
		CrossPromotion promotion = new CrossPromotion(app) {
			@Override
			public void crossPromotionViewDidLoad(CrossPromotion crosspromotion) { loaded = crosspromotion; }

			@Override
			public void crossPromotionView(CrossPromotion crosspromotion, int errorCode, String description, String failingUrl) { failed = crosspromotion; }
		};
		promotion.prepareBanner();
		// The WebView is the first child and the progress view the second.
		WebView web = (WebView) promotion.getChildAt(0);
		View progress = promotion.getChildAt(1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://www.adsvendor.example/appads.aspx?app=sampleapp&bundleVersion=1&lang="
				+ Locale.getDefault().getLanguage() + "&"));
		assertTrue(url, url.contains("&country=" + Locale.getDefault().getCountry() + "&"));
		assertTrue(url, url.contains("&model=" + Build.MODEL + "&systemName=android&systemVersion=" + Build.VERSION.RELEASE));
		// No '{' may be left anywhere in the built URL.
		assertFalse(url, url.contains("{"));
		// the device id goes as its MD5 digest, the connection type HSPA+ encoded
		assertTrue(url, url.matches(".*&udid=[0-9a-f]{32}&.*"));
		assertTrue(url, url.contains("&connectionType=HSPA%2B&"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client's callbacks are called by hand, since Robolectric loads no page.
		client.onPageStarted(web, url, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(web, url);
		// Finishing hides the progress view and reports the load through
		// crossPromotionViewDidLoad.
		assertEquals(View.GONE, progress.getVisibility());
		assertSame(promotion, loaded);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. The error hook must receive the same
		// CrossPromotion.
		client.onReceivedError(web, -2, "host lookup", url);
		assertSame(promotion, failed);

		// Both links are taken over. One on another host starts a browser ACTION_VIEW activity;
		// one on the vendor's host loads inside the WebView, and no activity is started.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.com/app"));
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/app", browser.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.adsvendor.example/next.aspx"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("http://www.adsvendor.example/next.aspx", shadowOf(web).getLastLoadedUrl());
	}
}
