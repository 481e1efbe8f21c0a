package de.rentero.mobile.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "de.rentero.mobile.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vvs";
  public static final boolean BACKEND_SELECTABLE_BY_USER = false;
}
