package com.draderen.telegrampro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draderen.telegrampro";
  public static final String BUILD_TYPE = "loopyLive";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6039;
  public static final String VERSION_NAME = "6.0";
}
