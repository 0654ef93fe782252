/*
 * Wraps one service connection: the adapter that closes it, the channels that share its id, and a
 * ResultReceiver that turns error and disconnect events into DisconnectCallback calls. The
 * channel-list constructor creates that receiver, and getConnectionEventListener hands it out.
 * Once setConnectionIdentifier supplies the id, it is copied to every channel, and close passes
 * the same id to the adapter. The static block registers an SAServiceConnectionAccessorImpl so
 * these package-private members can be reached through SAServiceConnectionAccessor.
 */
package com.samsung.accessory.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.samsung.android.sdk.accessory.SAServiceConnectionAccessor;
import com.samsung.android.sdk.accessory.SASocket;

import java.util.List;

public class SAServiceConnection
{

    private SAAdapter mAdapter;
    private List<SAServiceChannel> mChannelsList;
    private String mConnectionId;

    private ConnectionEventResultReceiver mConnectionEventResultReceiver;
    private DisconnectCallback mConnectionListener;
    /**
     * Receives the events translated by ConnectionEventResultReceiver, which ignores the int
     * returned by both methods.
     */
    public interface DisconnectCallback
    {
        public int onConnectionError(int code);
        public int onDisconnected();
    }

    private static final String TAG = "SAServiceConnection";
    private static final String APP_EXCEPTION_TAG = "ApplicationException";

    /**
     * Runs once when the class is first initialized, so the accessor's DEFAULT is set before any
     * SAServiceConnection can exist.
     */
    static
    {
        SAServiceConnectionAccessor.DEFAULT = new SAServiceConnectionAccessorImpl();
    }

    /**
     * Closes by id, so a connection built from a channel list needs setConnectionIdentifier first;
     * until then the id passed is null.
     */
    void close()
    {

        mAdapter.closeServiceConnection(mConnectionId);

    }

    /**
     * Builds an id-only connection whose channels, listener and receiver stay null:
     * getConnectionEventListener returns null and setConnectionIdentifier would throw on the null
     * list.
     */
    SAServiceConnection(String connectionId, SAAdapter adapter)
    {

        mConnectionId = connectionId;
        mAdapter = adapter;

    }

    SAServiceConnection(SAAdapter adapter, List<SAServiceChannel> uChannelsList, DisconnectCallback uListener)
    {
        mAdapter = adapter;
        mChannelsList = uChannelsList;
        mConnectionListener = uListener;
        // A null Handler makes onReceiveResult run directly on whichever thread delivers the
        // result, not on a looper.
        mConnectionEventResultReceiver = new SAServiceConnection.ConnectionEventResultReceiver(null);
    }

    ResultReceiver getConnectionEventListener()
    {
        return mConnectionEventResultReceiver;
    }

    /**
     * Stores the id and passes it to each channel in list order; with an empty list only the field
     * changes, and the result is true in every case.
     */
    boolean setConnectionIdentifier(String connectionId)
    {
        mConnectionId = connectionId;

        for(SAServiceChannel uChannel : mChannelsList)
        {
            Log.i("Channel","setting connection id for THIS channel "+ uChannel.getChannelId()  +" with "+mConnectionId + " local variable value is : "+connectionId);
            uChannel.setConnectionId(mConnectionId);
        }
        return true;
    }

    public class ConnectionEventResultReceiver extends ResultReceiver
    {
        public ConnectionEventResultReceiver(Handler handler)
        {
            super(handler);
        }

        /**
         * Any RuntimeException from the bundle or the listener is caught here, so it does not
         * propagate back to the thread that delivered the result.
         */
        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultBundle)
        {
            try{

                // ONERROR is an error event and ONDISCONNECT a disconnect. With no listener, both
                // are logged and dropped.
                switch (resultCode)
                {
                    // error event
                    case AccessoryServiceConnectionProxy.ONERROR:
                    {
                        Log.i(TAG, "onError");
                        if (mConnectionListener != null)
                        {
                            // A missing bundle counts as a detach, the same as ErrorKey 203. Any
                            // other ErrorKey is a retransmission failure, including an absent key,
                            // which Bundle.getInt reads as 0.
                            if (resultBundle == null)
                            {
                                Log.i(TAG, "Accessory Detached");
                                mConnectionListener.onConnectionError(SASocket.CONNECTION_LOST_DEVICE_DETACHED);
                            }
                            else
                            {
                                int errorCode = resultBundle.getInt(AccessoryServiceConnectionProxy.CONNECTION_ERROR_KEY);


                                if(errorCode == 203)
                                {
                                    Log.i(TAG, "Accessory Detached");
                                    mConnectionListener.onConnectionError(SASocket.CONNECTION_LOST_DEVICE_DETACHED);
                                }
                                else
                                {
                                    Log.i(TAG, "Re transmission failed");
                                    mConnectionListener.onConnectionError(SASocket.CONNECTION_LOST_RETRANSMISSION_FAILED);
                                }

                            }
                        }
                        break;
                    }
                    // disconnect event
                    case AccessoryServiceConnectionProxy.ONDISCONNECT:
                    {
                        Log.i(TAG, "DISCONNECT received");
                        if (mConnectionListener != null)
                        {
                            mConnectionListener.onDisconnected();
                        }
                        break;
                    }
                    default:
                    {
                        // Unknown codes are only logged, and no callback fires.
                        Log.w(TAG, "Unhandled connection event:"+ resultCode);
                    }

                }
            }catch(final RuntimeException ex)
            {
                // rethrow on the main thread so the application sees the failure
                (new Handler(Looper.getMainLooper())).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.e(APP_EXCEPTION_TAG, "Exception in background thread:" + Thread.currentThread().getName());
                        throw new RuntimeException (ex);
                    }

                });
            }

        }

    }


}
