package com.gallavia.platform;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.lmultimedia.GallaVia";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "gallavia";
    public final static int VERSION_CODE = 59;
    public final static String VERSION_NAME = "3.0.39";
    // Fields from product flavor: gallavia
    public final static boolean EZ_ALWAYS_TRUST_SSL = false;
    public final static boolean EZ_ENABLE_LOGS = false;
    public final static boolean EZ_ENABLE_TRACKING = true;
    public final static boolean EZ_PROD_SERVER = true;
    public final static boolean EZ_ENABLE_ADD4SCREEN = false;
}
