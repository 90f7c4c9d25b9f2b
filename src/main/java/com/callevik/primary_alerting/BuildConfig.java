package com.callevik.primary_alerting;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.callevik.primary_alerting";
  public static final String BUILD_TYPE = "release";
  public static final String ENVIRONMENT = "PRODUCTION";
  public static final String SAMSUNG_LICENSE = "SAMSUNG_LICENSE_KEY_PLACEHOLDER";
  public static final int VERSION_CODE = 454;
  public static final String VERSION_NAME = "1.3.0";
}
