package com.samsung.accessory.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that binds to the generic framework service and forwards commands through
 * ISAGenFrameworkManager. Every command is tagged with the client ID the service assigned.
 */
public class SAGenericAdapter {
    private static SAGenericAdapter mOnlyInstance;
    private static final int STATUS_SUCCESS = 0;
    private static final String TAG = SAGenericAdapter.class.getSimpleName();
    private Context mContext;
    private ISAGenFrameworkManager mProxy;
    /**
     * -1 means no client ID has been assigned yet. getDefaultInstance waits until it changes, and
     * disconnect and release set it back to -1.
     */
    private long mClientId = -1;
    private ResultReceiver mAccessoryEventReceiver;

    private static final String EXTRA_PACKAGE_NAME = "packageName";
    private static final String EXTRA_TRANSPORT_TYPE = "transportType";
    private static final String EXTRA_TRANSPORT_ADDRESS = "address";
    private static final String EXTRA_CLIENT_ID = "clientId";
    private static final String EXTRA_RESULT_RECEIVER = "resultReceiver";
    private static final String EXTRA_CONNECTED_ACCESSORIES = "connectedAccessories";

    //Samsung Account details
    private static final String EXTRA_GUID = "guid";
    private static final String EXTRA_CC = "cc";
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_APPID = "appId";
    private static final String EXTRA_TARGET_APPID = "targetAppId";
    private static final String EXTRA_APPSECRET = "appSecret";
    private static final String EXTRA_DATANETWORK = "dataNetwork";
    private static final String EXTRA_MCC = "mcc";


    private static final String EXTRA_STATUS_CODE = "statusCode";
    private static final String EXTRA_ERROR_CODE = "errorCode";

    private static final int ERROR_INVALID_PARAM=1;
    private static final int ERROR_NO_ADMIN_PERMISSION = 2;

    private static final int COMMAND_MAKE_FW_CONNECTION = 1;
    private static final int COMMAND_CONNECT = 2;
    private static final int COMMAND_DISCONNECT = 3;
    private static final int COMMAND_GET_CONNECTED_ACCESSORIES = 4;
    private static final int COMMAND_TERMINATE_FW_CONNECTION = 5;
    private static final int COMMAND_ADD_ACCESSORY_CALLBACK = 6;
    private static final int COMMAND_SET_SAMSUNG_ACCOUNT = 7;

    private SAGenericAdapter(){
    };

    /**
     * Static so that bindService and unbindService receive the same object. Every callback works
     * on mOnlyInstance, so that instance must exist before binding.
     */
    static ServiceConnection mGenericConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Disconnected from Generic service");
            mOnlyInstance.mProxy = null;
            mOnlyInstance.mClientId = -1;//Client ID
            if(mOnlyInstance.mAccessoryEventReceiver!=null) {
                // Result code ERROR_FATAL with an empty bundle tells the registered receiver that
                // the service went away.
                mOnlyInstance.mAccessoryEventReceiver.send(SAAdapter.ERROR_FATAL, new Bundle());
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mOnlyInstance.mProxy = ISAGenFrameworkManager.Stub.asInterface(service);
            Bundle data = new Bundle();
            data.putString(EXTRA_PACKAGE_NAME,
                    mOnlyInstance.mContext.getPackageName());
            try {
                if(mOnlyInstance.mProxy != null)
                {
                    // Client ID -1 is sent because no ID exists yet. The reply carries the ID used
                    // for every later command.
                    Bundle returnValue = mOnlyInstance.mProxy.sendCommand(-1,
                            COMMAND_MAKE_FW_CONNECTION, data);
                    // Without a clientId in the reply, mClientId stays -1.
                    if(returnValue.containsKey(EXTRA_CLIENT_ID)) {
                        mOnlyInstance.mClientId = returnValue.getLong(EXTRA_CLIENT_ID);

                        // A receiver set earlier is registered again under the new client ID, so
                        // events resume after a reconnect.
                        if(mOnlyInstance.mAccessoryEventReceiver!=null) {
                            //Register for callback
                            mOnlyInstance.registerAccessoryCallback(mOnlyInstance.mAccessoryEventReceiver);
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Client ID:" + mOnlyInstance.mClientId);
            // getDefaultInstance waits on this instance's monitor, and notifyAll needs that
            // monitor to be held.
            synchronized (mOnlyInstance)
            {
                mOnlyInstance.notifyAll();
                Log.i(TAG, "onServiceConnected: Just notified");
            }
        }
    };

    /**
     * Binds on first use or after the proxy was lost, then blocks the caller until
     * onServiceConnected has answered, for at most ACCESSORY_SERVICE_BIND_TIMEOUT. On the thread
     * that delivers ServiceConnection callbacks, normally the main thread, the answer cannot come
     * before the timeout. Returns null when no proxy with a client ID is set.
     */
    public static synchronized SAGenericAdapter getDefaultInstance(Context context) {
        if(mOnlyInstance==null){
            mOnlyInstance = new SAGenericAdapter();
        }
        if (mOnlyInstance.mProxy == null)
        {
            // The context is replaced only when binding. Calls made while connected keep the
            // earlier context.
            mOnlyInstance.mContext = context;
            synchronized (mOnlyInstance)
            {
                // Binding happens while this monitor is held, so the notify from
                // onServiceConnected cannot come before wait() starts. wait() releases the monitor
                // so the callback can enter.
                if (mOnlyInstance.mContext.bindService(new Intent(
                                ISAGenFrameworkManager.class.getName()).setPackage(SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE), mGenericConnection, Context.BIND_AUTO_CREATE))
                {
                    try {
                        Log.i(TAG, "getDefaultAdapter: About start waiting");
                        // The loop ends once onServiceConnected has set the proxy (with a client
                        // ID or without one) or when the timeout has passed in all, which also
                        // covers spurious wakeups.
                        long left, waitUntil = System.currentTimeMillis() + SAAdapter.ACCESSORY_SERVICE_BIND_TIMEOUT;
                        while(mOnlyInstance.mClientId == -1 && mOnlyInstance.mProxy == null
                                && (left = waitUntil - System.currentTimeMillis()) > 0)
                        {
                            mOnlyInstance.wait(left);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    Log.i(TAG, "getDefaultAdapter: Woken up , Service Connected");
                }
            }
            // Without a client ID no command can be sent: a connection without one is let go, so
            // the next call binds again.
            if (mOnlyInstance.mClientId == -1) {
                release();
            }
        }
        return mOnlyInstance.mProxy != null ?
                mOnlyInstance:null;

    }

    /**
     * The receiver is stored even without a proxy, so onServiceConnected can register it later.
     * Returns true only when the service reports STATUS_SUCCESS.
     */
    public synchronized boolean registerAccessoryCallback(ResultReceiver resultReceiver) {
        Log.d(TAG, "Register callback");
        Bundle data = new Bundle();
        mOnlyInstance.mAccessoryEventReceiver = resultReceiver;
        // The service gets the copy from prepareResultReceiver rather than the caller's object.
        data.putParcelable(EXTRA_RESULT_RECEIVER, prepareResultReceiver(resultReceiver));
        if(mProxy!=null) {
            try {
                if (mProxy.sendCommand(mClientId,
                        COMMAND_ADD_ACCESSORY_CALLBACK, data).getInt(
                        EXTRA_STATUS_CODE, -1) == STATUS_SUCCESS) {
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This method is used for initiating connection with an accessory by specifying
     * the address and transport. The application receives the result on the ResultReceiver
     * passed in registerAccessoryCallback.
     *
     * @param address
     *            BT or Wi-Fi address
     * @param transportType
     *            transport type
     *
     * @return the status of sending connect request as success or error
     */
    public synchronized int connect(String address, int transportType){
        Bundle data = new Bundle();
        data.putString(EXTRA_TRANSPORT_ADDRESS, address);
        data.putInt(EXTRA_TRANSPORT_TYPE, transportType);
        if(mProxy!=null) {
            try {
                // getInt without a default gives 0, which equals STATUS_SUCCESS, when the reply
                // has no statusCode.
                return mProxy.sendCommand(mClientId,
                        COMMAND_CONNECT, data).getInt(
                        EXTRA_STATUS_CODE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // -1 means there is no proxy or the remote call failed.
        return -1;
    }

    /**
     * This method is used for disconnecting from an accessory by specifying
     * the address and transport. The application receives the result on the ResultReceiver
     * passed in registerAccessoryCallback.
     *
     * @param address
     *            BT address
     * @param transportType
     *            transport type
     *
     * @return the status of sending disconnect request as success or error
     */
    public synchronized int disconnect(String address, int transportType){
        Bundle data = new Bundle();
        data.putString(EXTRA_TRANSPORT_ADDRESS, address);
        data.putInt(EXTRA_TRANSPORT_TYPE, transportType);
        if(mProxy!=null) {
            try {
                // Same status rules as connect.
                return mProxy.sendCommand(mClientId,
                        COMMAND_DISCONNECT, data).getInt(
                        EXTRA_STATUS_CODE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }


    /**
     * @param cc
     *            country code
     * @param email
     *            email id
     * @param appId
     *            service application id
     * @param targetAppId
     *            client application id
     * @param appSecret
     *            application secret key
     * @param isDataNetwork
     *            data network access
     * @param mcc
     *            mobile country code
     * @return status error code
     */
    public synchronized int setAccount(String guid,String appId,String targetAppId,String token,String cc,String email,
                                       String appSecret,boolean isDataNetwork,int mcc) {
        Log.d(TAG, "Setting samsung account details");

        Bundle data = new Bundle();
        data.putString(EXTRA_GUID, guid);
        data.putString(EXTRA_APPID, appId);
        data.putString(EXTRA_TARGET_APPID, targetAppId);
        data.putString(EXTRA_TOKEN, token);
        data.putString(EXTRA_CC, cc);
        data.putString(EXTRA_EMAIL, email);
        data.putString(EXTRA_APPSECRET, appSecret);
        data.putBoolean(EXTRA_DATANETWORK, isDataNetwork);
        data.putInt(EXTRA_MCC, mcc);

        if(mProxy!=null) {
            try {
                return mProxy.sendCommand(mClientId,
                        COMMAND_SET_SAMSUNG_ACCOUNT, data).getInt(
                        EXTRA_STATUS_CODE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * @return List of connected SAAccessories, or null on failure
     */
    public synchronized List<SAAccessory> getConnectedAccessories(){
        Bundle data = new Bundle();
        if(mProxy!=null) {
            try {
                data = mProxy.sendCommand(mClientId,
                        COMMAND_GET_CONNECTED_ACCESSORIES, data);
                // The class loader must be set before the parcelables are read, or the SAAccessory
                // entries cannot be unmarshalled.
                data.setClassLoader(SAAccessory.class.getClassLoader());
                if(data.getInt(
                        EXTRA_STATUS_CODE, -1)==STATUS_SUCCESS)
                {
                    // This is null if the list key is absent, even when the status is success.
                    return data.getParcelableArrayList(EXTRA_CONNECTED_ACCESSORIES);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Synchronized on the class, not the instance. The terminate result is only logged, and the
     * unbind and cleanup happen either way, so the next getDefaultInstance binds again.
     */
    public synchronized static void release() {
        Bundle data = new Bundle();
        if(mOnlyInstance!=null && mOnlyInstance.mProxy!=null) {
            try {
                if (mOnlyInstance.mProxy.sendCommand(mOnlyInstance.mClientId,
                        COMMAND_TERMINATE_FW_CONNECTION, data).getInt(
                        EXTRA_STATUS_CODE, -1) == STATUS_SUCCESS) {
                    Log.d(TAG, "Framework connection terminated successfully.");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (mGenericConnection != null && mOnlyInstance.mContext != null) {
                mOnlyInstance.mContext.unbindService(mGenericConnection);
            }
            // State is cleared here because unbindService does not call onServiceDisconnected.
            mOnlyInstance.mProxy = null;
            mOnlyInstance.mClientId = -1;
            mOnlyInstance.mAccessoryEventReceiver = null;
        }
    }

    /**
     * Round-trips the receiver through a Parcel. The result is a plain ResultReceiver backed by
     * the original's binder, so results sent to it still reach actualReceiver.
     */
    private ResultReceiver prepareResultReceiver(ResultReceiver actualReceiver) {
        Parcel parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        // Rewind to the start before reading back what was just written.
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR
                .createFromParcel(parcel);
        parcel.recycle();
        return receiverForSending;
    }

}
