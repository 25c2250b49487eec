package net.brineza.plugins.notification;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "net.brineza.plugins.notification";
  public static final String BUILD_TYPE = "buildLibRelease";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "net.brineza.plugins.notification";
}
