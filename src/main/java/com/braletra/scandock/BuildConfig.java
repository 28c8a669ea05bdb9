package com.braletra.scandock;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String PACKAGE_NAME = "com.braletra.scandock";
    public final static int VERSION_CODE = 551;
    public final static String FLAVOR = "";
    public final static String BUILD_TYPE = "debug";
}
