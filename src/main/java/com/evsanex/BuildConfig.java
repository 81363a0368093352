package com.evsanex;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.skyhorse.apps.homelibrary2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "evsanexRuGooglePlay";
  public static final int VERSION_CODE = 94;
  public static final String VERSION_NAME = "9.4";
  public static final String FLAVOR_store = "GooglePlay";
  public static final String FLAVOR_target = "evsanexRu";
}
