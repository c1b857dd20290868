package com.dorletec.mysql;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorletec.mysql";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "26.02.25";
  public static final int VERSION_CODE = 3;
}
