package com.samsung.accessory.api;

import android.content.Context;

import com.samsung.android.sdk.accessory.SAConfigUtil;

import java.util.List;

/**
 * This class gives the api package access to SAConfigUtil's hidden members. Its implementation is
 * expected in DEFAULT, set when SAConfigUtil initializes.
 */
public abstract class SAConfigUtilAccessor {
    protected abstract SAConfigUtil getDefaultInstance(Context context);

    protected abstract List<String> getListOfServiceEndPoints(SAConfigUtil configUtil);

    public static SAConfigUtilAccessor DEFAULT;

    public static SAConfigUtilAccessor getDefault() {
        if (DEFAULT != null) {
            return DEFAULT;
        }
        // Loading SAConfigUtil runs its static initializer, which sets DEFAULT
        Class<?> jls = SAConfigUtil.class;
        try {
            Class.forName(jls.getName(), true, jls.getClassLoader());
        } catch (ClassNotFoundException ex) {
            assert false : ex;
        }
        assert DEFAULT != null : "The DEFAULT field must be initialized";
        return DEFAULT;
    }
}
