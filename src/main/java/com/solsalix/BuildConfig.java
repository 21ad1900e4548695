package com.solsalix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solsalix";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 358;
  public static final String VERSION_NAME = "0.3.58";
  public static final String SOLSALIX_UPDATE_URL = "";
}
