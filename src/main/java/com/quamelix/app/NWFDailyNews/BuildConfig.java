package com.quamelix.app.NWFDailyNews;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean( null );
}
