package com.samsung.android.sdk.accessoryfiletransfer;

/**
 * @hide
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
