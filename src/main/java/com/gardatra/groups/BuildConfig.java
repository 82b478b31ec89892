package com.gardatra.groups;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gardatra.groups";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tuishiben";
  public static final int VERSION_CODE = 60030;
  public static final String VERSION_NAME = "6.0.3";
}
