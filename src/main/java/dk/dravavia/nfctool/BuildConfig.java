package dk.dravavia.nfctool;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "dk.dravavia.fttool";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.2";
  public static final int NFC_LIB_TARGET_VERSION = 10;
  public static final boolean IS_RELEASE = true;
  public static final int VERSION_CODE = 2;
}
