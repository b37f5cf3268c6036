/*
 * Tests MSInterstitialAd on both ad kinds. An MS ad loads inside requestInterstitialAd and is
 * presented as MSInterstitialActivity. An AdMob ad waits for the InterstitialAd's answer, which
 * AdRequest posts to the main looper. The listener is set statically with setAdListener, and each
 * callback appends a tag to a list, so the asserts check both which callbacks came and their
 * order.
 */
package com.evsatix.adserver;

import static com.evsatix.adserver.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MSInterstitialAdTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> heard = new ArrayList<String>();
	private StubServer server;

	@Before
	public void listen() throws Exception {
		server = TestSupport.startServer();
		// The setting is static, so the listener set last is the one that later callbacks reach.
		MSInterstitialAd.setAdListener(listener(heard));
	}

	private static MSAdListener listener(final List<String> heard) {
		return new MSAdListener() {
			public void interstitialAdDidLoad() { heard.add("load"); }

			public void didFailWithError(int errorCode, String errorMessage) { heard.add("error " + errorCode); }

			public void interstitialAdWillPresentScreen() { heard.add("present"); }
		};
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void presentsAnMSAdInItsActivityThatTheCloseButtonFinishes() throws Exception {
		TestSupport.startSession("msonly");
		MSInterstitialAd interstitial = new MSInterstitialAd(activity);
		interstitial.requestInterstitialAd();
		// The MS ad is ready as soon as the request returns, with no looper idle.
		assertEquals(List.of("load"), heard);

		assertTrue(interstitial.presentFromViewController());
		assertEquals(List.of("load", "present"), heard);
		// Presenting counts one impression on the session's interstitial AdDef.
		assertEquals(1, AdsSessionController.getInterstitalBySlotId().get(0).getImpressions());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MSInterstitialActivity.class.getName(), intent.getComponent().getClassName());

		// The started intent is built into an activity here, since Robolectric only records it.
		MSInterstitialActivity shown = Robolectric.buildActivity(MSInterstitialActivity.class, intent).setup().get();
		// Inside the content view, a wrapper holds the ad's WebView first and the close button
		// second.
		ViewGroup wrapper = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("<b>MS ad</b>", shadowOf((WebView) wrapper.getChildAt(0)).getLastLoadDataWithBaseURL().data);
		ImageButton close = (ImageButton) wrapper.getChildAt(1);
		assertEquals(R.drawable.closebutton, shadowOf(close.getDrawable()).getCreatedFromResId());
		// The close button finishes the activity.
		close.performClick();
		assertTrue(shown.isFinishing());
	}

	@Test
	public void loadsAndPresentsAnAdMobAdThroughAdmobInterstitial() throws Exception {
		TestSupport.startSession("failover");
		MSInterstitialAd interstitial = new MSInterstitialAd(activity);
		interstitial.requestInterstitialAd();
		// Nothing is heard right after the request, because the AdMob answer waits on the main
		// looper.
		assertEquals(List.of(), heard);
		// waitUntil idles the looper, so the posted answer is delivered.
		waitUntil(() -> interstitial.isLoaded());
		assertEquals(List.of("load"), heard);

		assertTrue(interstitial.presentFromViewController());
		// show() calls onPresentScreen, which produces the "present" tag.
		assertEquals(List.of("load", "present"), heard);
	}

	@Test
	public void aSlotWithNoAdsFailsAndPresentsNothing() throws Exception {
		// This app's interstitial slot has no ads, as the test name says.
		TestSupport.startSession("unknownapp");
		List<String> heardByTheNextActivity = new ArrayList<String>();
		MSInterstitialAd.setAdListener(listener(heardByTheNextActivity)); // in place of the first
		MSInterstitialAd interstitial = new MSInterstitialAd(activity);
		interstitial.requestInterstitialAd();

		// The replaced listener hears nothing. The error goes only to the listener set last, and
		// nothing can be presented.
		assertEquals(List.of(), heard);
		assertEquals(List.of("error " + MSInterstitialAd.INTERSTITIAL_ERROR_NO_AD_AVAILABLE), heardByTheNextActivity);
		assertFalse(interstitial.presentFromViewController());
	}
}
