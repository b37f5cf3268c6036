/*
 * Shared log tag; AdMSController logs WebView load errors under it.
 */
package com.evsatix.adserver;

public class AdsConstant {

	public static final String LOG_TAG = "ZEDADSERVER_ADS";
}
