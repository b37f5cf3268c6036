/*
 * Robolectric tests of AdsSessionController's ad download. Each test starts a StubServer over the
 * ad lists in src/test/resources/ads, names an app, and idles the main looper until the registered
 * listener hears success or failure. The slot is chosen by the screen configuration given in
 * @Config qualifiers. Stopping the server first turns the download into a failure.
 */
package com.evsatix.adserver;

import static com.evsatix.adserver.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsSessionControllerTest {
	private StubServer server;
	/**
	 * JUnit makes a new instance for each test, so both counts start at zero.
	 */
	private final TestSupport.ReadyListener listener = new TestSupport.ReadyListener();

	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer();
		// It is registered before setApplicationId so that the download's outcome reaches it.
		AdsSessionController.registerAdsReadyListener(listener);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void downloadsTheAppsAdsForItsSlots() throws Exception {
		// 15 is TelephonyManager.NETWORK_TYPE_HSPAP, which the request must spell HSPA+, with the
		// + encoded as %2B.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(15);
		AdsSessionController.setApplicationId(RuntimeEnvironment.getApplication(), "sampleapp");
		// Summing both counts ends the wait on a failure too, so a failed download reaches the
		// asserts instead of timing out.
		waitUntil(() -> listener.ready + listener.failed > 0);
		// the server reads the connection type HSPA+ as it is
		assertTrue(server.hits.keySet().stream().anyMatch(get -> get.contains("&connectionType=HSPA%2B&")));

		assertEquals(1, listener.ready);
		assertEquals(0, listener.failed);
		assertTrue(AdsSessionController.isLoadedAds());
		assertEquals(11, AdsSessionController.getBannerSlotID());
		ArrayList<AdDef> banners = AdsSessionController.getAdsBySlotId();
		assertEquals(2, banners.size());
		AdDef ms = banners.get(0);
		assertEquals(1, ms.getType());
		assertEquals(50, ms.getWeight());
		assertTrue(ms.getContent().contains("Sample banner</body>"));
		// The [[bsid]] placeholder stays in the stored URL; in BannerViewTest the impression hits
		// arrive with it replaced, as bsid=11.
		assertEquals("http://adsservice.example/impression/1?bsid=[[bsid]]", ms.getImpressionTrackingUrl());
		AdDef admob = banners.get(1);
		assertEquals(99, admob.getType());
		// AdMob entries carry their settings as string properties rather than HTML content.
		assertEquals("a1", admob.getProperties().get("publisherId"));
		assertEquals("000000", admob.getProperties().get("backColor"));
		assertEquals(2, AdsSessionController.getInterstitalBySlotId().size());
	}

	@Test
	@Config(qualifiers = "land-hdpi")
	public void highDensityLandscapeTakesSlots30And33() throws Exception {
		TestSupport.startSession("sampleapp");

		// Landscape at hdpi picks banner slot 30, which has no banners, and an interstitial list
		// of one.
		assertEquals(30, AdsSessionController.getBannerSlotID());
		assertEquals(0, AdsSessionController.getAdsBySlotId().size());
		assertEquals(1, AdsSessionController.getInterstitalBySlotId().size());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void anUnlistedDensityTakesTheHighDensitySlots() throws Exception {
		TestSupport.startSession("sampleapp");

		// An xxhdpi screen gets the same slot as hdpi.
		assertEquals(30, AdsSessionController.getBannerSlotID());
	}

	@Test
	public void aFailedDownloadIsOnlyAFailure() throws Exception {
		// Stopping the server before setApplicationId makes the download fail. That must reach
		// only onAdsReadyFailed and leave no ads loaded.
		server.stop();
		AdsSessionController.setApplicationId(RuntimeEnvironment.getApplication(), "sampleapp");
		waitUntil(() -> listener.ready + listener.failed > 0);

		assertEquals(1, listener.failed);
		assertEquals(0, listener.ready);
		assertFalse(AdsSessionController.isLoadedAds());
	}
}
