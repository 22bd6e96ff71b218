package de.jaldalin.app;

/**
 * Automatisch generiert von AGP. Nicht per Hand editieren.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.jaldalin.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 1007;
  public static final String VERSION_NAME = "2.0.7";
}
