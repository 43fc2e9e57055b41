package org.mibevio.spa.container;

public final class BuildConfig {
    public static final String APPLICATION_ID = "org.mibevio";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1912010053;
    public static final String VERSION_NAME = "3.0.53";
}
