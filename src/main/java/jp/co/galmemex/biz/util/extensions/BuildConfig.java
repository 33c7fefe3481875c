package jp.co.galmemex.biz.util.extensions;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "jp.co.galmemex.biz.util.extensions.asreader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "asreader";
  public static final int VERSION_CODE = 2015;
  public static final String VERSION_NAME = "1.0.1_r2015";
}
