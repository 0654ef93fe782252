/*
 * Forwards each SAServiceConnectionAccessor hook to the matching package-private
 * SAServiceConnection member, letting code outside this package create connections, fetch their
 * event receiver, assign their id and close them.
 */
package com.samsung.accessory.api;

import android.os.ResultReceiver;

import com.samsung.android.sdk.accessory.SAServiceConnectionAccessor;

import java.util.List;

class SAServiceConnectionAccessorImpl extends SAServiceConnectionAccessor
{
    @Override
    protected void close(SAServiceConnection uConnection)
    {
        uConnection.close();
    }

    @Override
    protected SAServiceConnection makeServiceConnection(SAAdapter adapter, List<SAServiceChannel> uChannelsList, SAServiceConnection.DisconnectCallback uListener)
    {
        return new SAServiceConnection(adapter, uChannelsList, uListener);
    }

    @Override
    protected ResultReceiver getConnectionEventListener(SAServiceConnection uConnection)
    {
        return uConnection.getConnectionEventListener();
    }

    /**
     * Passes on SAServiceConnection's result, which is always true.
     */
    @Override
    protected boolean setConnectionIdentifier(SAServiceConnection uConnection, String ConnId)
    {
        return uConnection.setConnectionIdentifier(ConnId);
    }

}
