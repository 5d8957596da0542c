package com.valvivo.hjm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvivo.hjm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10416100;
  public static final String VERSION_NAME = "1.416.1";
}
