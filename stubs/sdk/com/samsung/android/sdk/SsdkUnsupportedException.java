/*
 * Stand-in for the maker's base SDK library, which no registry serves: only the members that this
 * project calls. The type says why the SDK cannot run (SAAccessoryManager uses 2 when the accessory
 * framework cannot be read and 3 when its version is too old).
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
