package com.samsung.android.sdk.accessory;

import com.samsung.accessory.api.SAServiceChannelDescription;

/**
 * This class gives other packages access to SAServiceChannelDescription's hidden members. Its
 * implementation is expected in DEFAULT, set when SAServiceChannelDescription initializes.
 */
public abstract class SAServiceChannelDescriptionAccessor {
    protected abstract SAServiceChannelDescription makeServiceChannelDescription(int channelId);

    protected abstract SAServiceChannelDescription makeServiceChannelDescription(int channelId, int qosPriority,
            int qosDataRate, int qosType);

    protected abstract int getChannelId(SAServiceChannelDescription channelDescription);

    public static SAServiceChannelDescriptionAccessor DEFAULT;

    public static SAServiceChannelDescriptionAccessor getDefault() {
        if (DEFAULT != null) {
            return DEFAULT;
        }
        // Loading SAServiceChannelDescription runs its static initializer, which sets DEFAULT
        Class<?> jls = SAServiceChannelDescription.class;
        try {
            Class.forName(jls.getName(), true, jls.getClassLoader());
        } catch (ClassNotFoundException ex) {
            assert false : ex;
        }
        assert DEFAULT != null : "The DEFAULT field must be initialized";
        return DEFAULT;
    }
}
