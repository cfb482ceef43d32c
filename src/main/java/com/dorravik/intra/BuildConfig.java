package com.dorravik.intra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorravik.intra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "3.9.0";
  public static final String HOST1 = "https://portal.example/CircularMS/";
  public static final String HOST2 = "https://portal.example/CircularMS/";
}
