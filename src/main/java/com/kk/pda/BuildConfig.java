package com.kk.pda;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.kk.pda";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 69;
    public static final String VERSION_NAME = "2.1.57";

    public static final String API_BASE = "https://pda-service.example/api";

    /** Default platform logo URL. */
    public static final String DEFAULT_PLATFORM_LOGO =
        "https://cdn-host.example/platform/admin/logo.png";
}
