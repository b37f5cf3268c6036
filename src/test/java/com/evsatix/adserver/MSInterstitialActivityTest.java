package com.evsatix.adserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MSInterstitialActivityTest {

	@Test
	public void showsTheHtmlAndClosesOnTheCloseButton() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MSInterstitialActivity.class);
		intent.putExtra("CONTENT", "<html><body>Interstitial</body></html>");
		ActivityController<MSInterstitialActivity> controller = Robolectric.buildActivity(MSInterstitialActivity.class, intent).setup();
		MSInterstitialActivity activity = controller.get();

		ViewGroup wrapper = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView content = (WebView) wrapper.getChildAt(0);
		assertEquals("<html><body>Interstitial</body></html>", shadowOf(content).getLastLoadDataWithBaseURL().data);
		ImageButton close = (ImageButton) wrapper.getChildAt(1);
		assertEquals(R.drawable.closebutton, shadowOf(close.getDrawable()).getCreatedFromResId());

		close.performClick();
		assertTrue(activity.isFinishing());
	}
}
