package net.jaldanix.iottools;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
