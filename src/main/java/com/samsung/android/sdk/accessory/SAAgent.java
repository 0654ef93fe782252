package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SAServiceDescription;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of a service end point. On creation it binds the accessory framework and registers the
 * service that the accessory services XML gives for its class; the registered key is kept in the
 * "AccessoryPreferences" shared preferences, where ServiceConnectionIndicationBroadcastReceiver
 * looks up the class to start. Framework work runs in order on the agent's own thread.
 */
public abstract class SAAgent extends Service {

    private static final String TAG = "SAAgent";

    private static final String ACTION_DATA_RESTORE = "com.samsung.accessory.action.DATA_RESTORE";

    private static final String PREFERENCES = "AccessoryPreferences";

    private final String mName;

    private final Class<? extends SASocket> mSocketClass;

    private final List<SASocket> mSockets = new CopyOnWriteArrayList<SASocket>();

    private HandlerThread mWorker;

    private Handler mHandler;

    private SAAdapter mAdapter;

    private SAServiceDescription mServiceDescription;

    private String mRegisteredKey;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        mName = name;
        mSocketClass = socketClass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWorker = new HandlerThread(mName);
        mWorker.start();
        mHandler = new Handler(mWorker.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                register();
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleIntent(intent);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (SASocket socket : mSockets) {
            socket.close();
        }
        mSockets.clear();
        SAAdapterAccessor.getDefault().releaseDefaultAdapter(this);
        mAdapter = null;
        mWorker.quit();
        super.onDestroy();
    }

    /**
     * Binds the framework when needed, then registers this agent's service and stores its key.
     */
    private boolean register() {
        try {
            if (mAdapter == null) {
                mAdapter = SAAdapterAccessor.getDefault().getDefaultAdapter(this);
            }
        } catch (SAException e) {
            Log.e(TAG, e.getMessage());
            onError(e.getMessage(), e.getErrorCode());
            return false;
        }
        mServiceDescription = SAConfigUtil.getDefaultInstance(this).fetchServicesDescription(getClass().getName());
        if (mServiceDescription != null) {
            mRegisteredKey = SAAdapterAccessor.getDefault().register(mAdapter, mServiceDescription);
        }
        if (mRegisteredKey == null || mRegisteredKey.isEmpty()) {
            onError("Registration failed for " + getClass().getName(), SAAdapter.ERROR_FATAL);
            return false;
        }
        Log.i(TAG, mName + " registered with key " + mRegisteredKey);
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                .putString(mRegisteredKey, getClass().getName()).commit();
        return true;
    }

    /**
     * Whether the agent is bound and registered, binding again after the framework died.
     */
    private boolean ready() {
        return mAdapter != null || register();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, mName + " received " + action);
        if (SAAdapter.ACTION_FRAMEWORK_DIED.equals(action)) {
            // The framework connection is gone: every open socket is lost, and the next use binds
            // again.
            for (SASocket socket : mSockets) {
                socket.cleanup();
                socket.onServiceConnectionLost(SASocket.CONNECTION_LOST_UNKNOWN_REASON);
            }
            mSockets.clear();
            mAdapter = null;
            return;
        }
        // Every end point gets the restore request: each registers again, and the one whose key
        // was asked for answers the connection request.
        boolean restore = ACTION_DATA_RESTORE.equals(action);
        if (restore ? !register() : !ready()) {
            return;
        }
        if (restore && !mRegisteredKey.equals(intent.getStringExtra(SAAdapter.EXTRA_SERVICE_LOCAL_REGISTERED_KEY))) {
            return;
        }
        if (restore || SAAdapter.ACTION_ACCESSORY_SERVICE_CONNECTION_IND.equalsIgnoreCase(action)) {
            intent.setExtrasClassLoader(SAAccessory.class.getClassLoader());
            SAAccessory accessory = intent.getParcelableExtra(SAAccessory.EXTRA_DEVICE);
            SAAccessoryAccessor accessories = SAAccessoryAccessor.getDefault();
            accessories.setSsduSize(accessory, intent.getIntExtra(SAAccessory.EXTRA_SSDU_SIZE, 0));
            accessories.setApduSize(accessory, intent.getIntExtra(SAAccessory.EXTRA_APDU_SIZE, 0));
            accessories.setEncryptionPaddingLength(accessory,
                    intent.getIntExtra(SAAccessory.EXTRA_PADDING_LENGTH, 0));
            onServiceConnectionRequested(
                    new SAPeerAgent(intent.getStringExtra(SAAdapter.EXTRA_SERVICE_PEER_KEY), accessory));
        }
    }

    /**
     * A peer asks for a service connection; accepted unless a subclass decides otherwise.
     */
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    public void acceptServiceConnectionRequest(final SAPeerAgent peerAgent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SASocket socket = newSocket();
                reportConnection(socket.setupAcceptor(SAAgent.this, peerAgent, mRegisteredKey,
                        peerAgent.getPeerId(), true, mServiceDescription, mAdapter) ? socket : null);
            }
        });
    }

    public void rejectServiceConnectionRequest(final SAPeerAgent peerAgent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                newSocket().setupAcceptor(SAAgent.this, peerAgent, mRegisteredKey, peerAgent.getPeerId(),
                        false, mServiceDescription, mAdapter);
            }
        });
    }

    /**
     * Looks for peers of this service on the attached accessories: the peers of one search reach
     * onFindPeerAgentsResponse together.
     */
    public void findPeerAgents() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready()) {
                    onFindPeerAgentsResponse(Collections.<SAPeerAgent>emptyList(), SAAdapter.ERROR_FATAL);
                    return;
                }
                SAAdapterAccessor.getDefault().getListOfPeerAgents(mAdapter, mServiceDescription, 0,
                        new SAAdapter.PeerRequestCallback() {
                    @Override
                    public void onPeersFound(int error, List<SAPeerAgent> peerAgents) {
                        onFindPeerAgentsResponse(peerAgents, error);
                    }

                    @Override
                    public void onPeerStatusChanged(int status, List<SAPeerAgent> peerAgents) {
                        Log.i(TAG, mName + ": peer status " + status + " for " + peerAgents.size() + " peer(s)");
                    }
                });
            }
        });
    }

    /**
     * The peers of one search: by default onFindPeerAgentResponse runs once a peer with 0, or once
     * with a null peer and the error.
     */
    protected void onFindPeerAgentsResponse(List<SAPeerAgent> peerAgents, int result) {
        if (result != 0) {
            onFindPeerAgentResponse(null, result);
        }
        for (SAPeerAgent peerAgent : peerAgents) {
            onFindPeerAgentResponse(peerAgent, 0);
        }
    }

    /**
     * Asks the peer for a service connection; the result reaches onServiceConnectionResponse.
     */
    public void requestServiceConnection(final SAPeerAgent peerAgent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready()) {
                    onServiceConnectionResponse(null, SAAdapter.ERROR_FATAL);
                } else if (!newSocket().setupInitiator(SAAgent.this, mRegisteredKey, peerAgent,
                        mServiceDescription, mAdapter)) {
                    reportConnection(null);
                }
            }
        });
    }

    void onConnectionRequestCompleted(final boolean success, final SASocket socket) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reportConnection(success ? socket : null);
            }
        });
    }

    /**
     * An open socket is reported with 0 and then receives; a failure with the adapter's last error.
     */
    private void reportConnection(SASocket socket) {
        if (socket != null) {
            mSockets.add(socket);
            onServiceConnectionResponse(socket, 0);
            socket.setReadyToReceive();
        } else {
            onServiceConnectionResponse(null, SAAdapterAccessor.getDefault().getLastErrorCode(mAdapter));
        }
    }

    void clearClosedSocket(SASocket socket) {
        mSockets.remove(socket);
    }

    /**
     * Asks the framework to authenticate the peer; the result reaches onAuthenticationResponse.
     */
    public void authenticatePeerAgent(final SAPeerAgent peerAgent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready()) {
                    onAuthenticationResponse(peerAgent, 1547, null, SAAdapter.ERROR_FATAL);
                    return;
                }
                SAAdapterAccessor.getDefault().requestPeerAuthentication(mAdapter, peerAgent, mRegisteredKey,
                        SAServiceDescriptionAccessor.getDefault().getServiceProfileId(mServiceDescription),
                        new SAAdapter.PeerAuthenticationCallback() {
                    @Override
                    public void onPeerAuthenticationComplete(SAPeerAgent peer, int certType,
                            byte[] publicKey, int error) {
                        onAuthenticationResponse(peer, certType, publicKey, error);
                    }
                });
            }
        });
    }

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, int certificateType,
            byte[] publicKey, int error) {
        Log.i(TAG, mName + ": peer " + peerAgent.getPeerId() + " authenticated with certificate type "
                + certificateType + ", error " + error);
    }

    protected void onError(String errorMessage, int errorCode) {
        Log.e(TAG, mName + ": " + errorMessage + " (" + errorCode + ")");
    }

    /**
     * A socket class that is a non-static inner class of the agent gets the agent as its
     * enclosing instance.
     */
    private SASocket newSocket() {
        try {
            Constructor<? extends SASocket> constructor;
            if (mSocketClass.isMemberClass() && !Modifier.isStatic(mSocketClass.getModifiers())) {
                constructor = mSocketClass.getDeclaredConstructor(mSocketClass.getEnclosingClass());
                constructor.setAccessible(true);
                return constructor.newInstance(this);
            }
            constructor = mSocketClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + mSocketClass.getName(), e);
        }
    }

    protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

    protected abstract void onServiceConnectionResponse(SASocket socket, int result);
}
