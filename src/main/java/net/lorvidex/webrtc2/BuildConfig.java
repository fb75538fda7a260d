package net.lorvidex.webrtc2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.lorvidex.webrtc2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "intracomApp";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "2.0.0";
  public static final String FLAVOR_branding = "intracom";
  public static final String FLAVOR_mode = "app";
  public static final String appMode = "app";
  public static final String appName = "VCOM WebRTC";
  public static final String clearConfig = "";
  public static final String company = "";
  public static final String favicon = "";
  public static final String logo = "";
  public static final String product = "";
}
