package com.zensarel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.carwashNASCIL";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "NASCAR Car Wash IL";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.90.0 (2021.75.1094)";
}
