package com.BridaRix.VideoScreenRecorderForMobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
