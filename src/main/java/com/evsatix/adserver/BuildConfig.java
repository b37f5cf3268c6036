package com.evsatix.adserver;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
