package com.teltavik.gem.genericclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teltavik.pssdev.sloveniaprod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "slovenia";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "1.3.13";
}
