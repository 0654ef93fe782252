package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.accessory.api.SASdkConfig;
import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Entry check of the accessory SDK: the accessory framework must be installed on the device.
 */
public class SA {

    /**
     * Type of SsdkUnsupportedException when the accessory framework package is not installed.
     */
    private static final int LIBRARY_NOT_INSTALLED = 2;

    public void initialize(Context context) throws SsdkUnsupportedException {
        try {
            context.getPackageManager().getPackageInfo(SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SsdkUnsupportedException(SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE
                    + " is not installed", LIBRARY_NOT_INSTALLED);
        }
    }
}
