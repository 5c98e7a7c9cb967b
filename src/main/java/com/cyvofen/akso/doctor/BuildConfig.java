package com.cyvofen.akso.doctor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvofen.akso.doctor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 101012;
  public static final String VERSION_NAME = "";
}
