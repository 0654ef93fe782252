/*
 * Declares the operations on SAServiceChannel that this package needs and hands out one shared
 * implementation through getDefault; callers here can reach the protected methods because Java
 * grants protected access within the same package.
 */
package com.samsung.android.sdk.accessory;

import android.os.ResultReceiver;

import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SAServiceChannel;

import java.io.IOException;

public abstract class SAServiceChannelAccessor {
    protected abstract SAServiceChannel makeServiceChannel(long connectionId, SAAdapter adapter,
            SAServiceChannel.EventCallback eventCallback);

    protected abstract void setConnectionId(SAServiceChannel serviceChannel, String connectionId);

    protected abstract ResultReceiver getResultReceiver2BRegistered(SAServiceChannel serviceChannel);

    protected abstract long getChannelId(SAServiceChannel serviceChannel);

    protected abstract boolean write(SAServiceChannel serviceChannel, byte[] data) throws IOException;

    protected abstract void close(SAServiceChannel serviceChannel);

    public static SAServiceChannelAccessor DEFAULT;

    /**
     * Returns the installed instance at once when set; otherwise it forces SAServiceChannel to be
     * loaded and initialized, then returns DEFAULT, which is null if assertions are off and
     * nothing set it.
     */
    public static SAServiceChannelAccessor getDefault() {
        if (DEFAULT != null) {
            return DEFAULT;
        }
        // Loading SAServiceChannel runs its static initializer, which sets DEFAULT
        Class<?> jls = SAServiceChannel.class;
        try {
            Class.forName(jls.getName(), true, jls.getClassLoader());
        } catch (ClassNotFoundException ex) {
            assert false : ex;
        }
        assert DEFAULT != null : "The DEFAULT field must be initialized";
        return DEFAULT;
    }
}
