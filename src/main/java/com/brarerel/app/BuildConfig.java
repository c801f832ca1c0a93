package com.brarerel.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.brarerel.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean FIREBASE = true;
    public static final String SITE_HOST = "app-site.example";
    public static final int VERSION_CODE = 2900509;
    public static final String VERSION_NAME = "1.0.0 (2026-11-07)";
}
