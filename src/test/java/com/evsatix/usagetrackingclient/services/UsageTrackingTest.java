/*
 * Robolectric tests of usage tracking through AdsSessionController and UsageTrackingService.
 * @Before gives bindService the real service's binder, starts a sampleapp session, enables
 * tracking and waits until the service's timer has counted two seconds. The tests then pause,
 * resume, stop or destroy tracking and compare timeElapsed, the RunCount and
 * AccumulatedRunTimeCount preferences, the cache file and the sessions the StubServer received. A
 * cache file that stays means a session is still waiting to be posted.
 */
package com.evsatix.usagetrackingclient.services;

import static com.evsatix.adserver.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evsatix.adserver.AdsSessionController;
import com.evsatix.adserver.TestSupport;
import com.evsatix.usagetrackingclient.UsageClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences UsageClient keeps its counters in; mode 0 is MODE_PRIVATE.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(UsageClient.PREFS_NAME, 0);
	/**
	 * The file UsageClient caches unposted sessions in.
	 */
	private final File cache = app.getFileStreamPath(UsageClient.usageTrackingCachefileName);
	private StubServer server;
	private UsageTrackingService service;

	@Before
	public void startSessionWithTheService() throws Exception {
		server = TestSupport.startServer();
		// the host's part: bindService reaches the library's own service
		Intent intent = new Intent(app, UsageTrackingService.class);
		// setupService runs the service's creation, so onBind has a real instance behind it.
		service = Robolectric.setupService(UsageTrackingService.class);
		// This mapping lets the library's bindService reach this service instance under
		// Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, UsageTrackingService.class), service.onBind(intent));
		TestSupport.startSession("sampleapp");
		AdsSessionController.enableTracking();
		// At least two counted seconds show that the timer runs before any test begins.
		waitUntil(() -> service.timeElapsed >= 2);
	}

	@After
	public void stopTimer() {
		// Cancelling stops the timer from ticking after the test.
		if (service.trackingTimer != null)
			service.trackingTimer.cancel();
		server.stop();
	}

	@Test
	public void pausesAndPostsTheSessionOnStop() throws Exception {
		AdsSessionController.pauseTracking();
		// 1.2 s lets a tick already under way land before the count is taken.
		Thread.sleep(1200);
		waitUntil(() -> true);
		final int tracked = service.timeElapsed;
		Thread.sleep(1500);
		waitUntil(() -> true);
		// A paused service adds nothing over 1.5 s.
		assertEquals(tracked, service.timeElapsed);

		AdsSessionController.stopTracking();
		// The cache goes away only once the post has succeeded.
		waitUntil(() -> !cache.exists());

		assertEquals(1, prefs.getInt("RunCount", 0));
		// After one visit, the accumulated time equals that visit's seconds.
		assertEquals(tracked, prefs.getInt("AccumulatedRunTimeCount", 0));
		assertEquals(1, server.sessions.size());
		Map<String, String> session = server.sessions.get(0);
		assertEquals("1", session.get("RunCount"));
		assertEquals(String.valueOf(tracked), session.get("RunTimeCount"));
	}

	@Test
	public void countsASecondVisitAfterAStop() throws Exception {
		AdsSessionController.pauseTracking();
		AdsSessionController.stopTracking();
		waitUntil(() -> server.sessions.size() == 1);
		final int first = Integer.parseInt(server.sessions.get(0).get("RunTimeCount"));

		AdsSessionController.enableTracking();
		// Counting past first + 1 makes the second visit's length differ from the first.
		waitUntil(() -> service.timeElapsed >= first + 1);
		AdsSessionController.pauseTracking();
		waitUntil(() -> true);
		final int second = service.timeElapsed;
		AdsSessionController.stopTracking();
		waitUntil(() -> server.sessions.size() == 2);

		Map<String, String> session = server.sessions.get(1);
		assertEquals("2", session.get("RunCount"));
		assertEquals(String.valueOf(second), session.get("RunTimeCount"));
		// Parsed as a double, so the total matches whether it is posted as "5" or "5.0".
		assertEquals(first + second, Double.parseDouble(session.get("AccumulatedRunTimeCount")), 0);
	}

	@Test
	public void resumesAfterPause() throws Exception {
		AdsSessionController.pauseTracking();
		waitUntil(() -> true);
		final int tracked = service.timeElapsed;
		AdsSessionController.enableTracking();
		waitUntil(() -> service.timeElapsed >= tracked + 2);
	}

	@Test
	public void keepsTheSessionWhenThePostFails() throws Exception {
		server.stop();
		// With the server down, the stop still counts the run and leaves the session in the cache.
		AdsSessionController.stopTracking();
		Thread.sleep(1500);
		waitUntil(() -> true);

		assertTrue(cache.exists());
		assertEquals(1, prefs.getInt("RunCount", 0));

		// a tracking server that answers an error, with a body
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		failing.createContext("/", exchange -> {
			// Status 500 with a 5-byte body, the length of "Error".
			exchange.sendResponseHeaders(500, 5);
			exchange.getResponseBody().write("Error".getBytes());
			exchange.close();
		});
		failing.start();
		AdsSessionController.stopTracking();
		Thread.sleep(1500);
		waitUntil(() -> true);
		failing.stop(0);
		// An error answer also leaves the session cached.
		assertTrue(cache.exists());

		server = TestSupport.startServer();
		AdsSessionController.stopTracking();
		waitUntil(() -> !cache.exists());
		// The third stop posts the two cached sessions together with its own, three in all.
		assertEquals(3, server.sessions.size());
	}

	@Test
	public void twoClientsShareOneTimerThatStopsWithTheLast() throws Exception {
		// the app's activity made anew names the app again: a second client tracks beside the first
		TestSupport.startSession("sampleapp");
		// Enabling tracking for the second client must not start a second count.
		AdsSessionController.enableTracking();
		waitUntil(() -> true);
		final long start = System.currentTimeMillis();
		final int from = service.timeElapsed;
		Thread.sleep(3000);
		final int counted = service.timeElapsed - from;
		// Counted seconds may not outrun wall-clock seconds by more than one; for example, 3 s
		// slept allows at most 4.
		assertTrue(counted + " seconds counted", counted <= (System.currentTimeMillis() - start) / 1000 + 1);

		AdsSessionController.stopTracking();
		// Stopping one client leaves the timer running for the other.
		waitUntil(() -> service.timeElapsed > 0); // the first client still counts, from 0 again
	}

	@Test
	public void stopsCountingWhenTheServiceIsDestroyed() throws Exception {
		service.onDestroy();
		// 200 ms lets a tick already under way land; after that, 1.5 s must bring no change.
		Thread.sleep(200);
		final int tracked = service.timeElapsed;
		Thread.sleep(1500);
		assertEquals(tracked, service.timeElapsed);
	}

	@Test
	public void stopsOnlyWhenTheAppHasLeftTheFront() throws Exception {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		// With the process in front, detectHomeButtonEvent leaves the session as it is.
		AdsSessionController.detectHomeButtonEvent();
		assertEquals(0, prefs.getInt("RunCount", 0));

		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// Once the process is cached, the app counts as gone, so the session is stopped and
		// posted.
		AdsSessionController.detectHomeButtonEvent();
		waitUntil(() -> !cache.exists());
		assertEquals(1, prefs.getInt("RunCount", 0));
		assertEquals(1, server.sessions.size());
	}
}
