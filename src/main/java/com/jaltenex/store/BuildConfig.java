package com.jaltenex.store;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jaltenex.store";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEV_BUILD = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String API_BASE_URL = "https://appstore.example/v1";
    public static final String HUB_SIGN_IN = "BLOCKED";
}
