/*
 * Declares the operations on SAServiceConnection that this package uses, such as building a
 * connection from an adapter and channel list, giving it an identifier and closing it; getDefault
 * returns the single installed implementation.
 */
package com.samsung.android.sdk.accessory;

import android.os.ResultReceiver;

import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SAServiceChannel;
import com.samsung.accessory.api.SAServiceConnection;

import java.util.List;

public abstract class SAServiceConnectionAccessor {

    protected abstract SAServiceConnection makeServiceConnection(SAAdapter adapter, List<SAServiceChannel> channelList,
            SAServiceConnection.DisconnectCallback disconnectCallback);

    protected abstract boolean setConnectionIdentifier(SAServiceConnection connection, String connectionId);

    protected abstract ResultReceiver getConnectionEventListener(SAServiceConnection serviceConnection);

    protected abstract void close(SAServiceConnection serviceConnection);

    public static SAServiceConnectionAccessor DEFAULT;

    /**
     * Same lazy lookup as the other accessors: the Class.forName call with initialize set to true
     * makes SAServiceConnection run its static initializer if it has not run yet.
     */
    public static SAServiceConnectionAccessor getDefault() {
        if (DEFAULT != null) {
            return DEFAULT;
        }
        // Loading SAServiceConnection runs its static initializer, which sets DEFAULT
        Class<?> jls = SAServiceConnection.class;
        try {
            Class.forName(jls.getName(), true, jls.getClassLoader());
        } catch (ClassNotFoundException ex) {
            assert false : ex;
        }
        assert DEFAULT != null : "The DEFAULT field must be initialized";
        return DEFAULT;
    }
}
