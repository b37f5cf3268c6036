package com.evsatix.adserver;

import java.util.EventListener;

/**
 * Readiness callbacks from the ads area: one method for success and one for failure.
 */
public interface onAdsReadyListener extends EventListener 
{ 
	// Success notification from the ADS AREA
    public void onAdsReady(); 
    
    // Failure notification from the ADS AREA
    public void onAdsReadyFailed(); 
}
