package com.valnomex.whitelabel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valnomex.wl.bmwmotorrad";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "BMWMotorradMagazine";
  public static final int VERSION_CODE = 89;
  public static final String VERSION_NAME = "3.10.2";
}
