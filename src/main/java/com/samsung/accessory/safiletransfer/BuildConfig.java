package com.samsung.accessory.safiletransfer;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
