package com.pelnotix.screencapture;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelnotix.screencapture";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 104;
    public static final String VERSION_NAME = "2.3.32";
    public static final boolean ENABLE_ANALYTICS = false;
}
