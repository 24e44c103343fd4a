package com.zalterix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalterix.wooden.graphite.theme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "woodengraphite";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "2.1.1";
  public static final String APP_ID = "YOUR_APP_ID";
}
