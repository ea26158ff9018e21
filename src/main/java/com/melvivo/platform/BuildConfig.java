package com.melvivo.platform;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sampleclient.platform";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sampleclient";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.91";
}
