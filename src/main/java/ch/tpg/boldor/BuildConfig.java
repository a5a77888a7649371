package ch.tpg.boldor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.tpg.boldor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 300021;
  public static final String VERSION_NAME = "33.0.0";
}
