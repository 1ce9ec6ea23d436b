package com.cydanex.shop;

/**
 * Build info (generated).
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cydanex.shop";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.1.3";
  public static final String BASE_URL = "https://shopapp.example";
}
