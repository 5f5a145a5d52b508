package com.ixladex.scrollingnotification;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
