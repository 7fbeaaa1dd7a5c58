package id.ralmelin.admin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "id.ralmelin.admin";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "2.4.5";
  public static final int VERSION_CODE = 23;
  
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BASE_URL = "https://backend.example";
}
