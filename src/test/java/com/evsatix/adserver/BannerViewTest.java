/*
 * Robolectric tests of BannerView against the ad lists the StubServer serves. Each test starts a
 * session, builds banners on a new activity and advances the main looper 30 seconds for each
 * rotation. What a banner shows is read from the WebView or AdView inside its ad container. What
 * it reports is read from the server's hit counts, keyed by path and query.
 */
package com.evsatix.adserver;

import static com.evsatix.adserver.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {
	/**
	 * Built anew for each test, so no started activity carries over from one test to the next.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void stopServer() throws Exception {
		// the GETs run one at a time: when this one arrives, the test's impressions and clicks have too
		new HTTPClient("GET", "http://adsservice.example/last?test=1", new HashMap<String, String>(), null, false).execute();
		waitUntil(() -> server.hits.containsKey("/last?test=1"));
		server.stop();
	}

	private static void rotate() {
		// Running every main-looper task due within 30 seconds gives one rotation per call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	private static View shown(BannerView banner) {
		// The banner's first child must be its ad container. The view inside is a WebView for HTML
		// ads and an AdView for type 99.
		assertSame(banner.getAdView(), banner.getChildAt(0));
		return banner.getAdView().getChildAt(0);
	}

	@Test
	public void everyConstructorShowsTheMSAdAndCountsItsImpression() throws Exception {
		TestSupport.startSession("msonly");
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		// The three banners share the session's one ad, so its impression count and the server's
		// hits each reach 3 between them.
		BannerView[] banners = { new BannerView(activity, activity), new BannerView(activity, activity, attrs),
				new BannerView(activity, activity, attrs, 0) };
		// The tracking URL's [[bsid]] went out as 11.
		waitUntil(() -> server.hits.getOrDefault("/impression/5?bsid=11", 0) == 3);

		for (BannerView banner : banners)
			assertEquals("<b>MS ad</b>", shadowOf((WebView) shown(banner)).getLastLoadDataWithBaseURL().data);
		assertEquals(3, banners[0].getCurrentAd().getImpressions());
	}

	@Test
	public void rotatesEvery30SecondsBetweenTheAdsByWeight() throws Exception {
		TestSupport.startSession("sampleapp");
		BannerView banner = new BannerView(activity, activity);
		Set<Integer> types = new HashSet<Integer>();
		// Twenty rotations, weighted between the two sampleapp ads, are expected to reach both
		// types.
		for (int i = 0; i < 20; i++) {
			rotate();
			int type = banner.getCurrentAd().getType();
			types.add(type);
			// An AdView is shown exactly when the current ad has type 99.
			assertTrue(shown(banner) instanceof AdView == (type == 99));
		}
		assertEquals(Set.of(1, 99), types);
	}

	private static MotionEvent touch(int action) {
		// Down time and event time are both now, at x = y = 0 with no meta state.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0);
	}

	@Test
	public void dropsAnAdThatFailsAndShowsTheNext() throws Exception {
		TestSupport.startSession("failover");
		BannerView banner = new BannerView(activity, activity);
		// The failover list's first ad fails, so one rotation already lands on the type 3 ad.
		rotate();

		assertEquals(3, banner.getCurrentAd().getType());
		assertEquals("<b>Second ad</b>", shadowOf((WebView) shown(banner)).getLastLoadDataWithBaseURL().data);
		// its tracking URL has no query; a tap on it opens nothing, as it has no destination
		waitUntil(() -> server.hits.containsKey("/impression/7"));
		shown(banner).dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The dropped ad doesn't come back: after another rotation, type 3 is still current.
		rotate();
		assertEquals(3, banner.getCurrentAd().getType());
	}

	@Test
	public void dropsAnAdShownEffectiveFrequencyPlus100TimesAndShowsTheNext() throws Exception {
		TestSupport.startSession("sampleapp");
		AdDef ms = AdsSessionController.getAdsBySlotId().get(0), admob = AdsSessionController.getAdsBySlotId().get(1);
		// A frequency of 1 puts the drop point at 101 impressions, as the test name says.
		ms.setEffectiveFrequency(1);
		admob.setEffectiveFrequency(1);
		admob.setWeight(0); // shown only once the first is dropped
		BannerView banner = new BannerView(activity, activity);
		// 210 rotations outrun both caps, 101 impressions for the first ad and then 101 for the
		// second, after which the second stays current.
		for (int i = 0; i < 210; i++)
			rotate();

		assertEquals(101, ms.getImpressions());
		assertEquals(101, admob.getImpressions());
		// The second ad reports under its own path. Since the GETs run one at a time, its 101st
		// hit arriving means the first ad's hits are all counted.
		waitUntil(() -> server.hits.getOrDefault("/impression/2?bsid=11", 0) == 101);
		assertEquals(101, (int) server.hits.get("/impression/1?bsid=11"));
		assertSame(admob, banner.getCurrentAd());
	}

	@Test
	public void aTouchClicksOnceAndTheWebViewOpensTheDestination() throws Exception {
		TestSupport.startSession("msonly");
		BannerView banner = new BannerView(activity, activity);
		MotionEvent touch = touch(MotionEvent.ACTION_DOWN);
		banner.dispatchTouchEvent(touch); // before any ad is shown
		rotate();
		banner.dispatchTouchEvent(touch);
		// A second touch on the same shown ad doesn't click again.
		banner.dispatchTouchEvent(touch);
		waitUntil(() -> server.hits.containsKey("/click/5?bsid=11"));
		// Leaves time for a duplicate click to reach the server before the count is checked.
		Thread.sleep(300);
		assertEquals(1, (int) server.hits.get("/click/5?bsid=11"));
		// A click on the banner is reported to the server but opens no browser.
		assertNull(shadowOf(activity).getNextStartedActivity());

		shown(banner).dispatchTouchEvent(touch);
		assertNull(shadowOf(activity).getNextStartedActivity()); // the tap has not ended
		// Only a finished tap on the WebView opens the ad's destination as an ACTION_VIEW
		// activity.
		shown(banner).dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/ms", browser.getDataString());
	}
}
