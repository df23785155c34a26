package com.tms.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tms.android.fifteen.two.pstb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pstb_prod";
  public static final int VERSION_CODE = 158;
  public static final String VERSION_NAME = "8.0";
}
