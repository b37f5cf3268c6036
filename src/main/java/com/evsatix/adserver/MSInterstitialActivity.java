/*
 * Shows interstitial HTML passed in the "CONTENT" extra in a WebView that fills the screen. A
 * close button laid over its top-left corner finishes the activity.
 */
package com.evsatix.adserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MSInterstitialActivity extends Activity{

	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        Intent intent = getIntent();
	        // Assumes the launching intent carries extras; MSInterstitialAd puts CONTENT in before
	        // starting this activity.
	        Bundle extras = intent.getExtras(); 
	        FrameLayout wrapper = new FrameLayout(getApplicationContext());
	        
	        WebView content = new WebView(getApplicationContext());
	        content.loadDataWithBaseURL(".", extras.getString("CONTENT"), "text/html", null, null);
	        
	        wrapper.addView(content);
	        
	        ImageButton closeIcon = new ImageButton(getApplicationContext());
	        closeIcon.setImageResource(R.drawable.closebutton);
	        closeIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        closeIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View V) {
					closeActivity();
				}
	        });

	        // Added after the WebView, so the button is drawn above the page.
	        wrapper.addView(closeIcon);
	        
	        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	        lp.gravity = Gravity.FILL;
	        
	        addContentView(wrapper, lp);
	    }
	  
		private void closeActivity(){
			finish();
		}
}
