package com.syvolin.mobileapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.national.mobileapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "national";
  public static final int VERSION_CODE = 183;
  public static final String VERSION_NAME = "2.3.1";
  public static final Boolean ShowFeedbackScreen = false;
  public static final String ApiInstanceId = "android_national";
}
