package com.evsatix.adserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** The stand-in servers with the tests' own ad lists, and waiting for work on other threads. */
public class TestSupport {
	public static StubServer startServer() throws IOException {
		return new StubServer(new File("stubs/ads"), new File("src/test/resources/ads"));
	}

	/** Runs the main looper until done, for AsyncTask results and AdMob answers. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Idling once before the first check lets results that are already posted count.
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			// After 10 seconds the wait fails the test rather than hang it.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// The sleep gives background threads time to post their results.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static class ReadyListener implements onAdsReadyListener {
		public int ready, failed;

		public void onAdsReady() { ready++; }

		public void onAdsReadyFailed() { failed++; }
	}

	/** setApplicationId as an app calls it, waiting until the download is told. */
	public static void startSession(String appId) throws InterruptedException {
		// A fresh listener for each call, so an earlier session's answer isn't taken for this
		// one's.
		final ReadyListener listener = new ReadyListener();
		AdsSessionController.registerAdsReadyListener(listener);
		AdsSessionController.setApplicationId(RuntimeEnvironment.getApplication(), appId);
		waitUntil(() -> listener.ready + listener.failed > 0);
	}
}
