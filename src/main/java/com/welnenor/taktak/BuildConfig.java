package com.welnenor.taktak;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
