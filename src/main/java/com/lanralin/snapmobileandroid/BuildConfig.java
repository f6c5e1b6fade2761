package com.lanralin.snapmobileandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.acmetel.AcmePhone";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "AcmePhone";
    public static final int VERSION_CODE = 196;
    public static final String VERSION_NAME = "2.0.0";
    public static final String APP_NAME = "AcmePhone";
    public static final String SNAPServerName = "AcmePhone";
    public static final boolean HIDE_PASS_RESET = false;
    public static final boolean WHITE = false;
    public static final boolean CLIENT = true;
    public static final boolean ForceLicenseCheck = false;
    public static final boolean DEFAULT_ECHO_CANCEL = false;
}
