package com.velvitia.face.paste;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvitia.face.paste";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1500139;
  public static final String VERSION_NAME = "1.3.9";
}
