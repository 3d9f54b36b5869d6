package com.welvirix;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.welvirix.idealworld";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "idealWorld";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.2.5";
}
