package com.samsung.android.sdk.accessory;

import android.os.ResultReceiver;
import android.util.Log;

import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SAServiceChannel;
import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceConnection;
import com.samsung.accessory.api.SAServiceDescription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * An encapsulation of a connection established. It is an abstract class
 * that needs to be extended to create custom data-transfer pipe. Socket class encapsulates one or more {@link SAServiceChannel}.
 * This is a centrepiece to transmit and receive data over a connection that has been established.
 * The application can exchange unique blob of opaque(binary) data over one of the available channels in each of the
 * functions {@link SASocket#send(int, byte[])} and {@link SASocket#onReceive(int, byte[])}.
 * <br/>{@link SASocket#onError(int, String, int)} will intimate about the error on a particular channel of a serviceConnection.
 * </p>
 *
 *
 * @see SAAgent
 * @see SAPeerAgent
 *
 */
public abstract class SASocket {

    private static final String TAG = "SASocket";

    /**
     * Error code on an attempt to send data on a closed socket.
     *
     * @deprecated This error code will no longer be valid.
     */
    @Deprecated
    public static final int ERROR_CONNECTION_CLOSED = 1553 + 1008;
    
    /**
     * Indicates that a fatal error occurred.
     */
    public static final int ERROR_FATAL = 2048;

    /**
     * Connection is lost because the peer disconnected.
     */
    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 513 + 0;

    /**
     * Connection is closed due to device detach.
     */
    public static final int CONNECTION_LOST_DEVICE_DETACHED = 520 + 1;

    /**
     * Connection is closed due to retransmission failure.
     */
    public static final int CONNECTION_LOST_RETRANSMISSION_FAILED = 521 + 1;

    /**
     * Connection is lost due to unknown reason.
     */
    public static final int CONNECTION_LOST_UNKNOWN_REASON = 511 + 1;

    private static final int ERROR_INVALID_CHANNEL = 1553 + 1013;
    
    private SAServiceConnection mConnection;
    private SAPeerAgent mConnectedPeer = null;
    private boolean mIsOpened;
    private boolean misDisconnectionReceived;
    private List<SAServiceChannel> mChannelList;
    private int mMaxFragmentDataSize;
    private int mMaxBlobSize;
    private int mEncryptionPaddingLength;
    private int mMaxSsduSize;
    private boolean mIsAppReadyToReceive;
    
    private Map<Integer, SendBlobLocker> mSendLockers = new ConcurrentHashMap<Integer, SASocket.SendBlobLocker>();

    private Map<Integer, ReceiveBlobLocker> mReceiveBlobLockers = new ConcurrentHashMap<Integer, SASocket.ReceiveBlobLocker>();
    
    static final int SEND_DATA_TIMED_OUT = -1;
    static final int SEND_DATA_KEEP_WAITING = 0;
    static final int SEND_DATA_ON_SPACE_AVAILABLE = 1;
    static final int SEND_DATA_CLEANUP_SOCKET = 2;

    /**
     * Constructs a Socket object for Accessory Framework.
     * 
     * @param libraryName Unused parameter.
     */
    protected SASocket(String libraryName) {
    }
    
    String getRemotePeerId() {
        return mConnectedPeer.getPeerId();
    }
    
    void setReadyToReceive() {
        mIsAppReadyToReceive = true;
    }
    
    /**
     * Gets the peer object currently used for the connection.
     *
     * @return peer information.
     */
    public SAPeerAgent getConnectedPeerAgent() {
        return mConnectedPeer;
    }
    
    /**
     * This is a linear scan over the open channels. It is called only after mIsOpened is checked,
     * because mChannelList is assigned at the same moment the socket opens.
     */
    private SAServiceChannel getServiceChannelObj(long ChnId) {
        Iterator<SAServiceChannel> iterator = mChannelList.iterator();
        SAServiceChannel uChannel = null;
        while (iterator.hasNext()) {
            uChannel = iterator.next();
            if (SAServiceChannelAccessor.getDefault().getChannelId(uChannel) == ChnId) {
                return uChannel;           
            }       
        }
        return null;
    }

    boolean setupInitiator(SAAgent serviceAgent, String registeredKey, SAPeerAgent peerAgent,
            SAServiceDescription uDescriptionForThisConnection,SAAdapter uAdapter) {
        Log.i(SASocket.TAG, "Setting up initiator and making service connection for serviceAgent "
                + serviceAgent.toString() + " registeredKey " + registeredKey + " peerId "
                + peerAgent.getPeerId());

        mMaxBlobSize = peerAgent.getMaxAllowedDataSize();
        mMaxSsduSize = peerAgent.getSsduSize();
        // One byte of each SSDU is the fragment header. Example: SSDU 1000 leaves 999 payload
        // bytes per fragment.
        mMaxFragmentDataSize = mMaxSsduSize - Fragment.FRAGMENT_HEADER_SIZE;
        mEncryptionPaddingLength = peerAgent.getEncryptionPaddingLength();
        final SAServiceConnectionAccessor uThisConnAccessor;
        final List<ResultReceiver> uListResultReceivers;
        final List<SAServiceChannelDescription> serviceChannelDescList = SAServiceDescriptionAccessor.getDefault().getChannelsSupported(uDescriptionForThisConnection);
        final List<String> uChannelsNumberList = new ArrayList<String>();
        uListResultReceivers = new ArrayList<ResultReceiver>();
        final List<SAServiceChannel> uChannelsList = new ArrayList<SAServiceChannel>();
        
        // The channel list, channel-number list and result-receiver list are built in the same
        // order. Index i in each refers to the same channel.
        for (SAServiceChannelDescription channelDesc : serviceChannelDescList) {
            SAServiceChannelAccessor uThisChnAccessor = SAServiceChannelAccessor.getDefault();
            ChannelCallback uChannelCB = new ChannelCallback(SAServiceChannelDescriptionAccessor.getDefault().getChannelId(channelDesc), this);
            SAServiceChannel uThisChannelObj = uThisChnAccessor.makeServiceChannel(SAServiceChannelDescriptionAccessor.getDefault().getChannelId(channelDesc), uAdapter, uChannelCB);
            uChannelsList.add(uThisChannelObj);
            uChannelsNumberList.add(String.valueOf(SAServiceChannelDescriptionAccessor.getDefault().getChannelId(channelDesc)));
            uListResultReceivers.add(uThisChnAccessor.getResultReceiver2BRegistered(uThisChannelObj));
        }
        
        SAServiceConnection.DisconnectCallback uListener = new ConnectionEventCallback(serviceAgent, this);
        uThisConnAccessor = SAServiceConnectionAccessor.getDefault();
        mConnection = uThisConnAccessor.makeServiceConnection(uAdapter, uChannelsList, uListener);

        return SAAdapterAccessor.getDefault().makeServiceConnectionAtomic(uAdapter,
                peerAgent.getAccessory().getLocalAccessory(), registeredKey, peerAgent.getPeerId(),
                uChannelsNumberList, uListResultReceivers,
                uThisConnAccessor.getConnectionEventListener(mConnection),
                new SAAdapter.ConnectionRequestCallback() {
            @Override
            public void onConnectionStatusAvailable(String connectionId) {
                // A null or empty connection id, or a disconnect that has already been received,
                // is reported to the agent as a failed request with a null socket.
                if (connectionId != null && !connectionId.isEmpty() && !misDisconnectionReceived) {
                    uThisConnAccessor.setConnectionIdentifier(mConnection, connectionId);
                    // The peer, open flag and channel list are published only on success. Before
                    // that, send fails with "Service Connection Closed".
                    mConnectedPeer = peerAgent;
                    mIsOpened = true;
                    mChannelList = uChannelsList;
                    serviceAgent.onConnectionRequestCompleted(true, SASocket.this);
                } else {
                    mConnection = null;
                    uChannelsList.clear();
                    serviceAgent.onConnectionRequestCompleted(false, null);
                }
            }

        });
    }

    boolean setupAcceptor(SAAgent serviceAgent, SAPeerAgent peerAgent, String providerId,String consumerId, boolean bTrueAccepted, SAServiceDescription uDescriptionForThisConnection,SAAdapter uAdapter) {
        Log.i(SASocket.TAG, "Setting up acceptor and making service connection for serviceAgent "
                + serviceAgent.toString() + " registeredKey " + providerId
                + " consumerId" + consumerId
                + " peerId " + peerAgent.getPeerId());
        if (bTrueAccepted) {
            mMaxBlobSize = peerAgent.getMaxAllowedDataSize();
            mMaxSsduSize = peerAgent.getSsduSize();
            mMaxFragmentDataSize = mMaxSsduSize - Fragment.FRAGMENT_HEADER_SIZE;
            mEncryptionPaddingLength = peerAgent.getEncryptionPaddingLength();
            final SAServiceConnectionAccessor uThisConnAccessor;
            final List<ResultReceiver> uListResultReceivers;
            final List<SAServiceChannelDescription> serviceChannelDescList = SAServiceDescriptionAccessor.getDefault().getChannelsSupported(uDescriptionForThisConnection);
            final List<SAServiceChannel> uChannelsList = new ArrayList<SAServiceChannel>();
            final List<String> uChannelsNumberList = new ArrayList<String>();
            uListResultReceivers = new ArrayList<ResultReceiver>();
            for (SAServiceChannelDescription channelDesc : serviceChannelDescList) {
                SAServiceChannelAccessor uThisChnAccessor = SAServiceChannelAccessor.getDefault();
                ChannelCallback uChannelCB = new ChannelCallback(SAServiceChannelDescriptionAccessor.getDefault().getChannelId(channelDesc), this);
                SAServiceChannel uThisChannelObj = uThisChnAccessor.makeServiceChannel(SAServiceChannelDescriptionAccessor.getDefault().getChannelId(channelDesc), uAdapter, uChannelCB);
                uChannelsList.add(uThisChannelObj);
                uChannelsNumberList.add(String.valueOf(SAServiceChannelDescriptionAccessor.getDefault().getChannelId(channelDesc)));
                uListResultReceivers.add(uThisChnAccessor.getResultReceiver2BRegistered(uThisChannelObj));
            }
            
            SAServiceConnection.DisconnectCallback uListener = new ConnectionEventCallback(serviceAgent, this);
            uThisConnAccessor = SAServiceConnectionAccessor.getDefault();
            mConnection = uThisConnAccessor.makeServiceConnection(uAdapter, uChannelsList, uListener);
            String connectionId = SAAdapterAccessor.getDefault().serviceConnectionAcceptAtomic(uAdapter,
                    peerAgent, consumerId, providerId,
                    bTrueAccepted, uChannelsNumberList, uListResultReceivers,
                    uThisConnAccessor.getConnectionEventListener(mConnection));
            if (connectionId != null && !connectionId.isEmpty()) {
                uThisConnAccessor.setConnectionIdentifier(mConnection, connectionId);
                mConnectedPeer = peerAgent;
                mIsOpened = true;
                mChannelList = uChannelsList;
                return true;
            } else {
                mConnection = null;
                return false;
            }

        } else {
            SAAdapterAccessor.getDefault().serviceConnectionAcceptAtomic(uAdapter, peerAgent, consumerId,
                    providerId, bTrueAccepted, null, null, null);
            return false;
        }
    }


    /**
     * Sends the blob of opaque(binary) data over a specific channel to the aforementioned peer.
     * Its stream of bytes for which no specific interpretation was assumed.
     *
     * @param channelId Specifies the channelId over which
     *                     the data send request must be processed.
     * @param data data to be sent
     *                  
     * @throws IOException got any IOException or can throw exception when app try to write
     *                      on the same channel that is already on write,
     *                     when app try to write when a socket connection is already closed
     * @throws IllegalArgumentException when app try to write with null data or
     *                                  when data to be send is too big, or invalid channel
     *                  
     */
    public synchronized void send(int channelId, byte[] data) throws IOException {
        
        // Validation checks
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Cannot send null / empty data");
        } else if (!mIsOpened) {
            Log.e(SASocket.TAG, "Cannot write. Socekt already closed!");
            throw new IOException("Service Connection Closed!!");
        }
        int uBlobSize = data.length;
        Log.v(SASocket.TAG, "Send size:" + uBlobSize);
        // Channel ids are matched against the channels created at setup. Any other id is rejected
        // before size and busy checks.
        final SAServiceChannel uChannel = this.getServiceChannelObj(channelId);
        if (uChannel == null) {
            throw new IllegalArgumentException("Not a valid channel");
        } else if (uBlobSize > mMaxBlobSize) {
            throw new IllegalArgumentException(
                    "Data too big.Max allowed size is:" + mMaxBlobSize + " Bytes");
        } else if (mSendLockers.get(channelId) != null) {
            Log.e(TAG,
                    "Attempt to write on channel when it is already busy.");
            throw new IOException(
                    "Concurrent Write Error.Another thread is already writing on channel:"
                            + channelId);
        } else {
            Log.v(SASocket.TAG,
                    "Received a new send request on channel:"
                            + channelId+" Creating a new locker");
            makeFragments(channelId, data,false);

        }
    }

    /**
     * Sends the blob of opaque(binary) data securely over a specific channel to the aforementioned peer.
     * Its stream of bytes for which no specific interpretation was assumed.
     *
     * @param channelId Specifies the channelId over which
     *                  the data send request must be processed.
     * @param data data to be sent
     *
     * @throws IOException got any IOException or can throw exception when app try to write
     *                      on the same channel that is already on write,
     *                     when app try to write when a socket connection is already closed
     * @throws IllegalArgumentException when app try to write with null data or
     *                                  when data to be send is too big, or invalid channel
     * @see #send(int, byte[])
     *
     */
    public synchronized void secureSend(int channelId, byte[] data) throws IOException {

        // Validation checks
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Cannot send null / empty data");
        } else if (!mIsOpened) {
            Log.e(SASocket.TAG, "Cannot write. Socekt already closed!");
            throw new IOException("Service Connection Closed!!");
        }
        int uBlobSize = data.length;
        Log.v(SASocket.TAG, "Send size:" + uBlobSize);
        final SAServiceChannel uChannel = this.getServiceChannelObj(channelId);
        if (uChannel == null) {
            throw new IllegalArgumentException("Not a valid channel");
        } else if (uBlobSize > mMaxBlobSize) {
            throw new IllegalArgumentException(
                    "Data too big.Max allowed size is:" + mMaxBlobSize + " Bytes");
        } else if (mSendLockers.get(channelId) != null) {
            Log.e(TAG,
                    "Attempt to write on channel when it is already busy.");
            throw new IOException(
                    "Concurrent Write Error.Another thread is already writing on channel:"
                            + channelId);
        } else {
            Log.v(SASocket.TAG,
                    "Received a new send request on channel:"
                            + channelId+" Creating a new locker");
            makeFragments(channelId, data,true);

        }
    }

    private void makeFragments(int channelId, byte[] data, boolean encryptionRequested) throws IOException {

        // The locker is created before the lock is taken, and the finally block always removes it.
        // The channel is therefore free for the next send after either success or failure.
        mSendLockers.put(channelId,
                new SendBlobLocker(channelId, data.length, 0, new ByteArrayInputStream(data)));

        synchronized (mSendLockers.get(channelId)) {// thread locking needed to wait
                                                // untill all fragments are
                                                // delivered

            SendBlobLocker uSendLocker = mSendLockers.get(channelId);

            if (uSendLocker != null) {
                Fragment fragment = new Fragment(this);
                fragment.generateFragment(uSendLocker, encryptionRequested);

                try {
                    do {

                        sendBlobChunk(uSendLocker, fragment.mBuffer);
                        // Only a fragmented blob loops. The loop stops after the fragment marked
                        // last has been written.
                        if (fragment.mIsFragment && !fragment.mIsLastFragment) {//Should generate and send the next fragment
                            fragment.generateFragment(uSendLocker,encryptionRequested);
                        } else {
                            break;
                        }

                    } while (true);

                    Log.v(SASocket.TAG, "Data sent successfully");

                } catch (IOException e) {
                    Log.e(SASocket.TAG,
                            "Blob send failed on channel:" + channelId + " Reason:"
                                    + e.getMessage());
                    throw e;
                } finally {
                    if (uSendLocker != null) {
                        uSendLocker.close();
                    }
                    mSendLockers.remove(channelId);
                }
            }
        }
    }

    private void sendBlobChunk(SendBlobLocker sendLocker, byte[] data) throws IOException {

        final SAServiceChannel uChannel = this.getServiceChannelObj(sendLocker.channelId);
        if (uChannel == null) {
            throw new IllegalArgumentException("Not a valid channel");
        }
        if (!mIsOpened) {
            throw new IOException("Send Failed.Socket closed");
        }

        if (!SAServiceChannelAccessor.getDefault().write(uChannel, data)) {
            // write refused: wait for space to become available, then retry
            sendLocker.isWaiting = true;
            // The state is preset to timed-out so that a wait ending with no callback is treated
            // as a timeout. Only onSpaceAvailable, onError or cleanup change it.
            sendLocker.mState = SEND_DATA_TIMED_OUT;
            try {
                Log.v(SASocket.TAG, "Sender in wait state");

                // Lock Start
                while (sendLocker.isWaiting) {
                    // This wait is legal only because makeFragments holds this locker's monitor
                    // around the whole send. wait releases that monitor but not the socket's, so
                    // other send and secureSend calls stay blocked until this send finishes. A 5
                    // second wait that ends with no notify leaves mState at SEND_DATA_TIMED_OUT.
                    sendLocker.wait(5000);
                    if (sendLocker.mState == SEND_DATA_TIMED_OUT
                            || sendLocker.mState == SEND_DATA_ON_SPACE_AVAILABLE
                            || sendLocker.mState == SEND_DATA_CLEANUP_SOCKET) {
                        break; // timed out, space available or socket cleaned up
                    } else {// asked to keep waiting for another period
                        Log.i(TAG, "Got notified to re-run the timer for another 5 sec");
                        // That period too ends as a time-out unless another callback comes.
                        sendLocker.mState = SEND_DATA_TIMED_OUT;
                    }
                }

                // Timing out closes the whole socket, not just this channel. onError also sets
                // this state, so a channel error during a wait closes the socket the same way.
                if (sendLocker.mState == SEND_DATA_TIMED_OUT) {
                    close();
                    throw new IOException("Socket unresponsive due to timeout");
                }
                // Lock Stop
                Log.v(SASocket.TAG, "Sender Notified");

                if (sendLocker.hasError) {
                    throw new IOException("Send Failed");
                } else {
                    // The same fragment is retried by recursion, so every refused write adds one
                    // stack frame. totalSent is not advanced until a write is accepted.
                    sendBlobChunk(sendLocker, data);
                }

            } catch (InterruptedException e) {
                Log.e(SASocket.TAG, e.getMessage());
                throw new IOException("Send Failed,thread interrupted.", e);
            }
        } else {
            // Only payload bytes are counted, so a fragment of 984 bytes adds 983.
            // generateFragment uses bufferSize - totalSent to size the last fragment, so this must
            // stay exact.
            sendLocker.totalSent += data.length - Fragment.FRAGMENT_HEADER_SIZE;
        }
    }

    /**
     * Closes the Socket which results in disconnection of
     * peer at both sides.
     *
     */
    public void close() {

        if (mIsOpened == false) {
            Log.e(TAG, "Cannot close the socket. Socekt was already closed!");
        } else {
            // cleanup clears mIsOpened before the connection itself is closed. A second call to
            // close only logs.
            cleanup();
            SAServiceConnectionAccessor.getDefault().close(mConnection);
        }
    }

    /**
     * This runs only while open, so repeated calls from close and from disconnect callbacks do
     * nothing after the first. Waiting senders are woken with hasError set and
     * SEND_DATA_CLEANUP_SOCKET, so they throw "Send Failed".
     */
    void cleanup() {
        if (mIsOpened) {
            mIsOpened = false;
            if (!mSendLockers.isEmpty()) {
                for (Map.Entry<Integer, SendBlobLocker> sendLockerEntry : mSendLockers.entrySet()) {
                    synchronized (sendLockerEntry.getValue()) {
                        SendBlobLocker uLocker = sendLockerEntry.getValue();
                        uLocker.hasError = true;
                        uLocker.mState = SEND_DATA_CLEANUP_SOCKET;
                        uLocker.notify();
                    }
                }
                Log.i(SASocket.TAG, "Cleanedup pending writes");
            }
    
            if (!mReceiveBlobLockers.isEmpty()) {
                // Removing through the iterator of a ConcurrentHashMap is allowed while a receive
                // callback may still be adding entries.
                Iterator<Map.Entry<Integer, ReceiveBlobLocker>> receiveLockerItr = mReceiveBlobLockers.entrySet().iterator();
                while (receiveLockerItr.hasNext()) {
                    receiveLockerItr.next().getValue().close();
                    receiveLockerItr.remove();
                }
                Log.i(SASocket.TAG, "Cleanedup pending reads");
            }
    
            if (mChannelList != null) {
                final SAServiceChannelAccessor channelAccessor = SAServiceChannelAccessor.getDefault();
                for (SAServiceChannel channel : mChannelList) {
                    channelAccessor.close(channel);
                }
                // After this, every channel lookup returns null, so later sends on any id fail as
                // invalid channels.
                mChannelList.clear();
            }
        }
    }

    boolean isOpen() {
        return mIsOpened;
    }
    
    /**
     * Gets the connection status. 
     * It indicates whether the connection has been closed or not.
     * 
     * @return true if the connection is open; false if the connection is closed. 
     */
    public boolean isConnected() {
        return mIsOpened;
    }

    static class ChannelCallback implements SAServiceChannel.EventCallback {
        private int thisChannelId;
        /**
         * The socket is held only weakly. Once it has been collected, channel events are ignored,
         * apart from a log on error.
         */
        private WeakReference<SASocket> mSocketRef;

        ChannelCallback(int channelId,SASocket socket) {
            thisChannelId = channelId;
            mSocketRef = new WeakReference<SASocket>(socket);
        }
        
        @Override
        public int onError(String errorMessage, int errorCode) {
            if (mSocketRef.get() != null) {
               if (mSocketRef.get().mSendLockers.get(thisChannelId) != null) {
                   SendBlobLocker uSendLocker = mSocketRef.get().mSendLockers.get(thisChannelId);
                   if (uSendLocker != null) {
                       synchronized (uSendLocker) {
                           uSendLocker.hasError = true;
                           // hasError is set together with the timed-out state. A sender waiting
                           // in sendBlobChunk therefore takes the timeout path: it closes the
                           // socket and throws.
                           uSendLocker.mState = SEND_DATA_TIMED_OUT;
                           uSendLocker.notify();
                       }
                   }
               } else if (mSocketRef.get().mReceiveBlobLockers.get(thisChannelId) != null) {
                   ReceiveBlobLocker uReceiveLocker = mSocketRef.get().mReceiveBlobLockers.get(thisChannelId);
                   if (uReceiveLocker != null) {
                       uReceiveLocker.close();
                   }
                   mSocketRef.get().mReceiveBlobLockers.remove(thisChannelId);
                   
               }
               mSocketRef.get().onError(thisChannelId, errorMessage, errorCode);
            }
            else {
                Log.w(TAG, "ChannelCallback.onError:No Socket reference");

            }
            return 0;
        }

        @Override
        public int onRead(byte[] data) {

            if (mSocketRef.get() != null) {
                Log.v(SASocket.TAG, "In onRead() : Thread Name " + Thread.currentThread().getName()
                        + " mIsOpened " + mSocketRef.get().mIsOpened);
                if (!mSocketRef.get().mIsAppReadyToReceive) {
                    Log.v(SASocket.TAG, "Socket is not yet ready to receive");

                    // This loop polls every 10 ms on the callback thread until setReadyToReceive
                    // runs or a disconnect callback sets the flag. An interrupt is logged and
                    // polling continues.
                    while (!mSocketRef.get().mIsAppReadyToReceive) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.i(SASocket.TAG, "Ready to receive flag enabled");


                if (mSocketRef.get().mIsOpened) {
                    ReceiveBlobLocker mReceiveBlobLocker;
                    if (mSocketRef.get().mReceiveBlobLockers.get(thisChannelId) == null) {
                        // A receive locker is created for a channel's first packet and lives until
                        // its blob completes or is dropped.
                        mReceiveBlobLocker = new ReceiveBlobLocker(thisChannelId, 0,
                                new ByteArrayOutputStream());
                        mSocketRef.get().mReceiveBlobLockers.put(thisChannelId,
                                mReceiveBlobLocker);
                    } else {
                        mReceiveBlobLocker = mSocketRef.get().mReceiveBlobLockers.get(thisChannelId);
                    }

                    // The long cast keeps the running total from overflowing int before it is
                    // compared with mMaxBlobSize. Null data or data shorter than the header is
                    // dropped, and so is any partial blob already buffered for this channel. Data
                    // of exactly header length is accepted as an empty fragment.
                    if (data == null || data.length < Fragment.FRAGMENT_HEADER_SIZE
                            || (long) mReceiveBlobLocker.totalReceived + data.length
                                    - Fragment.FRAGMENT_HEADER_SIZE > mSocketRef.get().mMaxBlobSize) {
                        Log.e(SASocket.TAG, "Dropping received data on channel:" + thisChannelId
                                + ". Max allowed size is:" + mSocketRef.get().mMaxBlobSize + " Bytes");
                        mReceiveBlobLocker.close();
                        mSocketRef.get().mReceiveBlobLockers.remove(thisChannelId);
                        return 0;
                    }

                    Fragment fragment = new Fragment(mSocketRef.get());
                    fragment.parseFragment(data, mReceiveBlobLocker);
                    Log.v(SASocket.TAG, "IsFragment:" + fragment.mIsFragment + " Is Last :"
                            + fragment.mIsLastFragment);

                    // An unfragmented packet, or a last fragment, completes the blob. Anything
                    // already buffered for this channel is delivered together with it.
                    if (!fragment.mIsFragment || fragment.mIsLastFragment) {

                        if (mReceiveBlobLocker != null
                                && mReceiveBlobLocker.receiveStream != null) {
                            Log.v(SASocket.TAG, "total read" + mReceiveBlobLocker.totalReceived);

                            try {
                                mSocketRef.get().onReceive(thisChannelId, mReceiveBlobLocker.receiveStream.toByteArray());
                            } finally {
                                if (mReceiveBlobLocker != null) {
                                    mReceiveBlobLocker.close();
                                }
                                mSocketRef.get().mReceiveBlobLockers.remove(thisChannelId);
                            }
                        }
                    }
                }
            }
            return 0;
        }

        @Override
        public void onSpaceAvailable(boolean spaceAvailable) {
            if (mSocketRef.get() != null) {
                if (mSocketRef.get().mSendLockers.containsKey(thisChannelId)) {
                    Log.v(SASocket.TAG, "On space available Call received for channel Id in send locker");
                    SendBlobLocker uSendLocker = mSocketRef.get().mSendLockers.get(thisChannelId);
                    if (spaceAvailable) {
                        // isWaiting is cleared before notify so that the sender's while loop ends
                        // after waking. SEND_DATA_ON_SPACE_AVAILABLE makes the sender retry the
                        // same fragment.
                        uSendLocker.isWaiting = false;
                        synchronized (uSendLocker) {
                            uSendLocker.mState = SEND_DATA_ON_SPACE_AVAILABLE;
                            uSendLocker.notify();
                        }
                        Log.i(SASocket.TAG,
                                "Data written successfully. Socket will be notified");
                    } else {
                        synchronized (uSendLocker) {
                            // SEND_DATA_KEEP_WAITING makes the sender start another 5 second wait
                            // instead of timing out.
                            uSendLocker.mState = SEND_DATA_KEEP_WAITING;
                            uSendLocker.notify();
                        }
                        Log.i(SASocket.TAG,
                                "Socket should wait for another 5 sec");
                    }
                } else {
                    Log.w(SASocket.TAG, "Invalid onspace available call on channel:" + thisChannelId );
                }
            }
        }
    }

    static class ConnectionEventCallback implements SAServiceConnection.DisconnectCallback {

        private SAAgent uServiceAgent;
        private WeakReference<SASocket> mSocket;

        public ConnectionEventCallback(SAAgent serviceAgent, SASocket socket) {
            uServiceAgent = serviceAgent;
            mSocket = new WeakReference<SASocket>(socket);
        }

        @Override
        public int onDisconnected() {
            if (mSocket != null && mSocket.get() != null) {
                boolean bSocketFoundDisconnectedAlready = false;
                // Setting this before cleanup makes a connection-status callback that arrives
                // later report failure rather than success.
                mSocket.get().misDisconnectionReceived = true;

                // To forward ready to receive flag as the service disconnected.
                // So that any read or on disconnect event
                // will be delivered without further wait of readyToReceive flag.
                mSocket.get().mIsAppReadyToReceive = true;

                // A socket that was never opened and never got a peer means the setup did not
                // complete. In that case the app is not told about the loss and the agent is not
                // asked to remove the socket.
                if (!mSocket.get().mIsOpened && mSocket.get().mConnectedPeer == null) {
                    Log.e(SASocket.TAG, "onServiceConnectionLost: Called when Socket is not open");
                    bSocketFoundDisconnectedAlready = true;
                }

                mSocket.get().cleanup();

                if (!bSocketFoundDisconnectedAlready) {

                    // The agent is told to remove the socket before the app's
                    // onServiceConnectionLost runs.
                    uServiceAgent.clearClosedSocket(mSocket.get());

                    Log.i(SASocket.TAG, "onServiceConnectionLost : disconnection received");
                    mSocket.get().onServiceConnectionLost(CONNECTION_LOST_PEER_DISCONNECTED);
                }
            } else {
                Log.e(SASocket.TAG, "Socket was not created");
            }

            return 0;

        }

        @Override
        public int onConnectionError(int errorCode) {
            if (mSocket.get() != null) {
                boolean bSocketFoundDisconnectedAlready = false;

                mSocket.get().misDisconnectionReceived = true;

                // To forward ready to receive flag as the service disconnected.
                // So that any read or on disconnect event
                // will be delivered without further wait of readyToReceive flag.
                mSocket.get().mIsAppReadyToReceive = true;

                if (!mSocket.get().mIsOpened && mSocket.get().mConnectedPeer == null) {
                    Log.e(SASocket.TAG, "onConnectionError: Called when Socket is not open");
                    bSocketFoundDisconnectedAlready = true;
                }

                mSocket.get().cleanup();

                if (!bSocketFoundDisconnectedAlready) {

                    uServiceAgent.clearClosedSocket(mSocket.get());

                    Log.i(SASocket.TAG, "onServiceConnectionLost :" + errorCode);
                    // Connection errors pass their code through unchanged. A plain disconnect
                    // always reports CONNECTION_LOST_PEER_DISCONNECTED.
                    mSocket.get().onServiceConnectionLost(errorCode);
                }
            }
            return 0;
        }
    }
    
    /**
     * Service connection lost. Returns the connection lost reason code.
     *
     * @param errorCode error code
     *
     * @see #CONNECTION_LOST_PEER_DISCONNECTED
     * @see #CONNECTION_LOST_DEVICE_DETACHED
     * @see #CONNECTION_LOST_RETRANSMISSION_FAILED
     * @see #CONNECTION_LOST_UNKNOWN_REASON
     */
    protected abstract void onServiceConnectionLost(int errorCode);

    /**
     * This method must be implemented in the subclass.
     * 
     * It is called with a complete blob of data received on a channel.
     * It should process the data and return without blocking the thread.
     *
     * @param channelId channel Id
     * @param data Binary data.
     */
    public abstract void onReceive(int channelId, byte[] data);

    /**
     * This method must be implemented in the subclass.
     * 
     * It indicates an error reported on a channel.
     * It will be ideal to assume {@link #onServiceConnectionLost(int)} as the only
     * call back to free up the resources 
     * and anticipate {@link #onError(int, String, int)} for any non-critical error notification.
     *
     * @param channelId channel Id
     * @param errorMessage error string
     * @param errorCode error code
     * 
     * @see #ERROR_FATAL
     * 
     */
    public abstract void onError(int channelId, String errorMessage, int errorCode);
    

    private static final class SendBlobLocker {
        public SendBlobLocker(int channelId, int bufferSize, int totalSent, ByteArrayInputStream sendStream) {
            this.channelId = channelId;
            this.bufferSize = bufferSize;
            this.totalSent = totalSent;
            this.sendStream = sendStream;
            hasError = false;
            isWaiting = false;
            // The initial state is timed-out, so a wait with no callback counts as a timeout.
            mState = SEND_DATA_TIMED_OUT;
        }

        int channelId;
        ByteArrayInputStream sendStream;
        int bufferSize;
        int totalSent;
        boolean hasError;
        boolean isWaiting;
        int mState;
        
        public void close() {
            if (sendStream != null) {
                try {
                    sendStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    static final class ReceiveBlobLocker {
        int totalReceived;
        ByteArrayOutputStream receiveStream;

        public ReceiveBlobLocker(int channelId, int totalReceived,
                ByteArrayOutputStream receiveStream) {
            this.totalReceived = totalReceived;
            this.receiveStream = receiveStream;
        }

        public void close() {
            if (receiveStream != null) {
                try {
                    receiveStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

    }

    private static final class Fragment {
        public static final int FRAGMENT_HEADER_SIZE = 1;
        boolean mIsFragment;
        boolean mIsLastFragment;
        byte[] mBuffer;
        private WeakReference<SASocket> mSocket;

        Fragment(SASocket socket) {
            mSocket = new WeakReference<SASocket>(socket);
        }

        /**
         * Header bit layout: bit 0 means fragmented, bit 1 means last fragment, bit 2 means
         * encrypted. An encrypted last fragment gives 0b111 = 7. An unencrypted, unfragmented blob
         * gives 0.
         */
        private byte generateFragmentHeader(boolean encryptionRequested) {
            int uHeader = 0;

            if (encryptionRequested) {
                uHeader |= 1 << 2; // setting encryption bit as 1 (xxxx x1xx)
            }

            if (mIsFragment && mIsLastFragment) {
                uHeader |= (1 << 1) | 1; // setting last bit and more than one bit as 1s ( xxxx
                                      // xx11)
            } else if (mIsFragment) {
                uHeader |= 1; // setting more than one bit as 1 (xxxx xxx1)
            }

            return (byte) uHeader;
        }

        private void parseHeader(Byte byteHeader) {
            int uHeader = byteHeader;
            // The byte is sign-extended to int, but only the two low bits are tested, so the sign
            // makes no difference. The last flag is read only for fragmented packets and otherwise
            // keeps its previous value.
            mIsFragment = ((uHeader & 1) == 1);
            if (mIsFragment) {
                mIsLastFragment = ((uHeader & (1 << 1)) == (1 << 1));
            }
        }

        public void generateFragment(SendBlobLocker sendLocker, boolean encryptionRequested) {
            int maxFragmentSize;

            if (mSocket.get() != null) {
                if (encryptionRequested && mSocket.get().mEncryptionPaddingLength > 0) {
                    maxFragmentSize = mSocket.get().mMaxFragmentDataSize - mSocket.get().mEncryptionPaddingLength;//Reducing padding size
                } else {
                    maxFragmentSize = mSocket.get().mMaxFragmentDataSize;
                }

                // Data strictly smaller than maxFragmentSize goes as a single unfragmented packet.
                // For example, with SSDU 1000 the limit is 999, or 983 with 16 bytes of encryption
                // padding. A blob of exactly 983 bytes is fragmented: one full 984-byte fragment,
                // then a header-only last fragment.
                if (sendLocker.bufferSize < maxFragmentSize) {//Encrypted data size is already considered.
                    mBuffer = new byte[sendLocker.bufferSize + FRAGMENT_HEADER_SIZE];
                } else {
                    mIsFragment = true;

                    // Example with maxFragmentSize 983 and a 2000-byte blob: fragments carry 983,
                    // 983 and then 34 payload bytes. The third is marked last because 2000 - 1966
                    // = 34 < 983.
                    if (sendLocker.bufferSize - sendLocker.totalSent < maxFragmentSize) {
                        mIsLastFragment = true;
                        mBuffer = new byte[sendLocker.bufferSize - sendLocker.totalSent
                                + FRAGMENT_HEADER_SIZE];
                    } else if (mBuffer == null) {
                        mBuffer = new byte[maxFragmentSize + FRAGMENT_HEADER_SIZE];
                    }
                }

                Log.v(SASocket.TAG, "IsFragment:" + mIsFragment + " Is Last :" + mIsLastFragment);
                mBuffer[0] = generateFragmentHeader(encryptionRequested);
                // This reads at most one fragment's worth of payload after the header byte. The
                // stream position carries over between fragments.
                int uReadLength = sendLocker.sendStream.read(mBuffer, 1,
                        mBuffer.length - FRAGMENT_HEADER_SIZE);
                Log.v(SASocket.TAG, "REad :" + uReadLength);
            } else {
                Log.e(SASocket.TAG, "Socket object reference not present");
            }

        }

        public void parseFragment(byte[] blobData, ReceiveBlobLocker receiveLocker) {
            byte uHeaderByte = blobData[0];
            parseHeader(uHeaderByte);
            if (receiveLocker != null) {
                // The header byte is skipped, and only the payload is appended and counted toward
                // the running total.
                receiveLocker.receiveStream.write(blobData, 1, blobData.length
                        - FRAGMENT_HEADER_SIZE);
                receiveLocker.totalReceived += blobData.length - FRAGMENT_HEADER_SIZE;
            }
        }
    }
}
