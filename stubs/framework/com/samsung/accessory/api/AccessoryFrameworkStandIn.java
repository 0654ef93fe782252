/*
 * Stand-in for the accessory framework service (package com.samsung.accessory), a host program that
 * drives real devices and is not rebuilt here. It does the framework's routing for real, in this
 * process: client ids, registrations and their keys, accessories attached by a test or through the
 * generic commands (connect, disconnect, the connected list, account details), the services
 * they advertise (those that local agents registered, plus remote peers that a test declares),
 * connection requests both ways, writes delivered to the other end's channel receiver, close to
 * both ends, authentication of remote peers and each client's last error. Events reach the clients
 * in order on the stand-in's own thread, as a framework in another process sends them. Used by the
 * tests and the start; it is not part of the app.
 */
package com.samsung.accessory.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.samsung.android.sdk.accessory.SAAccessoryManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AccessoryFrameworkStandIn {

    /** Last error of a client whose connection request names an unknown accessory or peer. */
    public static final int ERROR_NO_SUCH_PEER = 1796;

    /** Last error of a client whose connection request the peer refused. */
    public static final int ERROR_CONNECTION_REJECTED = 1029;

    /** Channel error when the peer does not have the channel written on. */
    public static final int ERROR_NO_SUCH_CHANNEL = 1036;

    /** Generic command statuses (SAAccessoryManager's codes where it has one). */
    public static final int ERROR_NO_SUCH_CLIENT = 1;
    public static final int ERROR_ACCESSORY_ALREADY_CONNECTED = SAAccessoryManager.ERROR_ACCESSORY_ALREADY_CONNECTED;
    public static final int ERROR_ACCESSORY_NOT_CONNECTED = SAAccessoryManager.ERROR_ACCESSORY_NOT_CONNECTED;
    public static final int ERROR_ACCOUNT_INVALID_PARAMS = SAAccessoryManager.ERROR_SCS_ACCOUNT_INVALID_PARAMS;
    private static final int ACCESSORY_DISCONNECTED_NORMAL = SAAccessoryManager.ACCESSORY_DISCONNECTED_NORMAL;

    private final Context mContext;
    private final HandlerThread mEventThread = new HandlerThread("AccessoryFrameworkStandIn");
    private final Handler mEvents;
    private final Map<Long, Client> mClients = new HashMap<Long, Client>();
    private final Map<String, Registration> mRegistrations = new HashMap<String, Registration>();
    private final List<Device> mDevices = new ArrayList<Device>();
    private final Map<String, End> mEnds = new HashMap<String, End>();
    private final List<Pending> mPending = new ArrayList<Pending>();
    private long mNextId = 1;

    public final ISAFrameworkManager.Stub manager = new Manager();

    public final ISAGenFrameworkManager.Stub generic = new Generic();

    public AccessoryFrameworkStandIn(Context context) {
        mContext = context;
        mEventThread.start();
        mEvents = new Handler(mEventThread.getLooper());
    }

    public void shutdown() {
        mEventThread.quit();
    }

    /** Attaches an accessory, as a device pairing would; returns its id. */
    public synchronized long attachAccessory(String name, String address, int transport) {
        Device device = new Device(mNextId++, name, address, transport);
        mDevices.add(device);
        return device.id;
    }

    /** Declares an agent on an attached accessory that the test drives. */
    public synchronized RemotePeer addRemotePeer(long accessoryId, String profileId, int role, int... channelIds) {
        List<SAServiceChannelDescription> channels = new ArrayList<SAServiceChannelDescription>();
        for (int id : channelIds) {
            channels.add(new SAServiceChannelDescription(id));
        }
        String key = String.valueOf(mNextId++);
        Device device = device(accessoryId);
        RemotePeer peer = new RemotePeer(key, device, new SAServiceDescription("RemotePeer" + key, "remote",
                channels, device.transport, key, profileId, "1.0", role));
        device.peers.add(peer);
        return peer;
    }

    private void event(final ResultReceiver receiver, final int code, final Bundle data) {
        mEvents.post(new Runnable() {
            @Override
            public void run() {
                receiver.send(code, data);
            }
        });
    }

    private Device device(long accessoryId) {
        for (Device device : mDevices) {
            if (device.id == accessoryId) {
                return device;
            }
        }
        return null;
    }

    private RemotePeer remotePeer(String key) {
        for (Device device : mDevices) {
            for (RemotePeer peer : device.peers) {
                if (peer.key.equals(key)) {
                    return peer;
                }
            }
        }
        return null;
    }

    private List<SAServiceDescription> advertised(Device device) {
        List<SAServiceDescription> services = new ArrayList<SAServiceDescription>();
        for (Registration registration : mRegistrations.values()) {
            services.add(registration.description);
        }
        for (RemotePeer peer : device.peers) {
            services.add(peer.description);
        }
        return services;
    }

    private SAAccessory accessory(Device device) {
        return new SAAccessory(device.id, device.name, device.address, advertised(device), device.transport,
                SAAccessory.ACCESSORY_STATE_CONNECTED, "", "");
    }

    private synchronized String register(long clientId, SAServiceDescription description) {
        Client client = mClients.get(clientId);
        if (client == null) {
            return "";
        }
        String key = null;
        for (Registration registration : mRegistrations.values()) {
            if (registration.packageName.equals(client.packageName)
                    && registration.description.getServiceProfileId().equals(description.getServiceProfileId())
                    && registration.description.getRole() == description.getRole()) {
                key = registration.description.getProviderId();
            }
        }
        if (key == null) {
            key = String.valueOf(mNextId++);
        }
        mRegistrations.put(key, new Registration(client.packageName, new SAServiceDescription(
                description.getFriendlyName(), client.packageName, description.getChannelsSupported(),
                description.getTransportId(), key, description.getServiceProfileId(),
                description.getAspVersion(), description.getRole())));
        return key;
    }

    /** Tells the package that registered targetKey that initiatorKey asks for a connection. */
    private void indicate(final Pending pending) {
        final Intent indication = new Intent(SAAdapter.ACTION_ACCESSORY_SERVICE_CONNECTION_IND);
        indication.setPackage(mRegistrations.get(pending.targetKey).packageName);
        indication.putExtra(SAAdapter.EXTRA_SERVICE_LOCAL_REGISTERED_KEY, pending.targetKey);
        indication.putExtra(SAAdapter.EXTRA_SERVICE_PEER_KEY, pending.initiator.key);
        indication.putExtra(SAAccessory.EXTRA_DEVICE, accessory(pending.initiator.device));
        mEvents.post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(indication);
            }
        });
    }

    /** Opens the connection between the two ends, each with its own connection id. */
    private void link(End initiator, End acceptor) {
        initiator.connectionId = String.valueOf(mNextId++);
        acceptor.connectionId = String.valueOf(mNextId++);
        initiator.other = acceptor;
        acceptor.other = initiator;
        mEnds.put(initiator.connectionId, initiator);
        mEnds.put(acceptor.connectionId, acceptor);
        for (End end : new End[] {initiator, acceptor}) {
            if (end.remote != null) {
                end.remote.end = end;
            }
        }
    }

    /** Hands the data to the end's channel; false when the end has no such channel. */
    private boolean deliver(End to, long channelId, byte[] data) {
        if (to.remote != null) {
            for (SAServiceChannelDescription channel : to.remote.description.getChannelsSupported()) {
                if (channel.getChannelId() == channelId) {
                    to.remote.inbox(channelId).add(data);
                    return true;
                }
            }
            return false;
        }
        int index = to.channelIds.indexOf(String.valueOf(channelId));
        if (index < 0) {
            return false;
        }
        Bundle read = new Bundle();
        read.putInt("com.samsung.accessory.adapter.extra.READ_LENGHT", data.length);
        read.putByteArray("com.samsung.accessory.adapter.extra.READ_BYTES", data);
        event(to.channelReceivers.get(index), AccessoryServiceConnectionProxy.ONREAD, read);
        return true;
    }

    private synchronized boolean close(String connectionId) {
        End end = mEnds.remove(connectionId);
        if (end == null) {
            return false;
        }
        mEnds.remove(end.other.connectionId);
        for (End closed : new End[] {end, end.other}) {
            if (closed.remote != null) {
                closed.remote.end = null;
            } else {
                event(closed.eventReceiver, AccessoryServiceConnectionProxy.ONDISCONNECT, new Bundle());
            }
        }
        return true;
    }

    private class Manager extends ISAFrameworkManager.Stub {

        @Override
        public long makeFrameworkConnection(String packageName, ResultReceiver incrUpdateReceiver) {
            synchronized (AccessoryFrameworkStandIn.this) {
                long clientId = mNextId++;
                mClients.put(clientId, new Client(packageName));
                return clientId;
            }
        }

        @Override
        public void registerDeathCallback(DeathCallback callback) {
        }

        @Override
        public boolean tearFrameworkConnection(long clientId) {
            synchronized (AccessoryFrameworkStandIn.this) {
                return mClients.remove(clientId) != null;
            }
        }

        @Override
        public String registerComponent(long clientId, SAServiceDescription description) {
            return register(clientId, description);
        }

        @Override
        public String registerComponentExt(long clientId, SAServiceDescriptionV2 description) {
            // Read the description as the framework reads it off the wire: version, base fields.
            Parcel parcel = Parcel.obtain();
            try {
                description.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                parcel.readString();
                return register(clientId, SAServiceDescription.CREATOR.createFromParcel(parcel));
            } finally {
                parcel.recycle();
            }
        }

        @Override
        public boolean deregisterComponent(long clientId, String registeredKey) {
            synchronized (AccessoryFrameworkStandIn.this) {
                return mRegistrations.remove(registeredKey) != null;
            }
        }

        @Override
        public SAServiceDescription retrieveServiceDescription(long clientId, String registeredKey) {
            synchronized (AccessoryFrameworkStandIn.this) {
                Registration registration = mRegistrations.get(registeredKey);
                return registration == null ? null : registration.description;
            }
        }

        @Override
        public List<SAServiceDescription> getServicesRegistered(long clientId, int transportId) {
            synchronized (AccessoryFrameworkStandIn.this) {
                List<SAServiceDescription> services = new ArrayList<SAServiceDescription>();
                Client client = mClients.get(clientId);
                for (Registration registration : mRegistrations.values()) {
                    if (client != null && registration.packageName.equals(client.packageName)
                            && (registration.description.getTransportId() & transportId) != 0) {
                        services.add(registration.description);
                    }
                }
                return services;
            }
        }

        @Override
        public String getPackageName(long clientId, String peerId) {
            synchronized (AccessoryFrameworkStandIn.this) {
                Registration registration = mRegistrations.get(peerId);
                return registration == null ? null : registration.packageName;
            }
        }

        @Override
        public void initiateCapabilityExchange(long clientId, SAServiceDescription desiredService,
                long accessoryId, ResultReceiver receiver) {
            synchronized (AccessoryFrameworkStandIn.this) {
                Bundle result = new Bundle();
                result.putInt("Size", mDevices.size());
                event(receiver, AccessoryServiceConnectionProxy.ONQUERYCOMPLETE, result);
            }
        }

        @Override
        public List<SAAccessory> getAttachedDevices(long clientId, int transportId) {
            synchronized (AccessoryFrameworkStandIn.this) {
                List<SAAccessory> accessories = new ArrayList<SAAccessory>();
                for (Device device : mDevices) {
                    if ((device.transport & transportId) != 0) {
                        accessories.add(accessory(device));
                    }
                }
                return accessories;
            }
        }

        @Override
        public List<SAAccessory> getSupportedDevices(long clientId) {
            return getAttachedDevices(clientId, SAAdapter.TRANSPORT_ALL);
        }

        @Override
        public List<SAAccessoryV2> getSupportedDevicesV2(long clientId) {
            List<SAAccessoryV2> accessories = new ArrayList<SAAccessoryV2>();
            for (SAAccessory accessory : getSupportedDevices(clientId)) {
                accessories.add(new SAAccessoryV2(accessory));
            }
            return accessories;
        }

        @Override
        public List<SAServiceDescription> getServicesSupported(long clientId, long accessoryId) {
            synchronized (AccessoryFrameworkStandIn.this) {
                Device device = device(accessoryId);
                return device == null ? null : advertised(device);
            }
        }

        @Override
        public boolean createServiceConnection(long clientId, long accessoryId, String registeredKey,
                String peerId, ResultReceiver connectionReceiver, List<String> channelIds,
                List<ResultReceiver> channelReceivers, ResultReceiver connectionEventReceiver) {
            synchronized (AccessoryFrameworkStandIn.this) {
                Client client = mClients.get(clientId);
                Device device = device(accessoryId);
                RemotePeer remote = remotePeer(peerId);
                if (client == null || device == null || (remote == null && !mRegistrations.containsKey(peerId))) {
                    if (client != null) {
                        client.lastError = ERROR_NO_SUCH_PEER;
                    }
                    return false;
                }
                Pending pending = new Pending(new End(client, null, registeredKey, device, channelIds,
                        channelReceivers, connectionEventReceiver), peerId, connectionReceiver);
                if (remote == null) {
                    mPending.add(pending);
                    indicate(pending);
                } else if (remote.accepting) {
                    link(pending.initiator, new End(null, remote, peerId, device, null, null, null));
                    connected(pending);
                } else {
                    refused(pending);
                }
                return true;
            }
        }

        private void connected(Pending pending) {
            Bundle result = new Bundle();
            result.putString("android.accessory.consumer.ServiceConnectionId", pending.initiator.connectionId);
            event(pending.connectionReceiver, AccessoryServiceConnectionProxy.ONSUCCESS, result);
        }

        private void refused(Pending pending) {
            pending.initiator.client.lastError = ERROR_CONNECTION_REJECTED;
            event(pending.connectionReceiver, AccessoryServiceConnectionProxy.ONFAILURE, new Bundle());
        }

        @Override
        public String serviceConnectionResponse(long clientId, long accessoryId, String localKey,
                String peerKey, boolean accept, List<String> channelIds, List<ResultReceiver> channelReceivers,
                ResultReceiver connectionEventReceiver) {
            synchronized (AccessoryFrameworkStandIn.this) {
                Client client = mClients.get(clientId);
                Pending pending = null;
                // The two keys may come in either order: the pair names the request.
                for (Pending candidate : mPending) {
                    if ((candidate.targetKey.equals(localKey) && candidate.initiator.key.equals(peerKey))
                            || (candidate.targetKey.equals(peerKey) && candidate.initiator.key.equals(localKey))) {
                        pending = candidate;
                    }
                }
                if (client == null || pending == null) {
                    if (client != null) {
                        client.lastError = ERROR_NO_SUCH_PEER;
                    }
                    return null;
                }
                mPending.remove(pending);
                if (!accept) {
                    if (pending.initiator.remote == null) {
                        refused(pending);
                    }
                    return null;
                }
                End acceptor = new End(client, null, pending.targetKey, pending.initiator.device, channelIds,
                        channelReceivers, connectionEventReceiver);
                link(pending.initiator, acceptor);
                if (pending.initiator.remote == null) {
                    connected(pending);
                }
                return acceptor.connectionId;
            }
        }

        @Override
        public boolean write(long clientId, long channelId, String connectionId, byte[] data) {
            synchronized (AccessoryFrameworkStandIn.this) {
                End end = mEnds.get(connectionId);
                if (end == null) {
                    return false;
                }
                if (!deliver(end.other, channelId, data)) {
                    // The data cannot reach the peer: an error on the writer's channel.
                    Bundle error = new Bundle();
                    error.putString("com.samsung.accessory.adapter.extra.ERROR",
                            "Channel " + channelId + " is not open at the peer");
                    error.putInt("com.samsung.accessory.adapter.extra.ERROR_ID", ERROR_NO_SUCH_CHANNEL);
                    event(end.channelReceivers.get(end.channelIds.indexOf(String.valueOf(channelId))), AccessoryServiceConnectionProxy.ONERROR, error);
                }
                return true;
            }
        }

        @Override
        public boolean closeServiceConnection(long clientId, String connectionId) {
            return close(connectionId);
        }

        @Override
        public boolean sendAppAuthenticateRequest(long clientId, String localKey, String peerId,
                String profileId, long accessoryId, ResultReceiver receiver) {
            synchronized (AccessoryFrameworkStandIn.this) {
                RemotePeer remote = remotePeer(peerId);
                if (remote == null || remote.certificate == null) {
                    return false;
                }
                Bundle result = new Bundle();
                result.putByteArray("PEER_AGENT_KEY", remote.certificate);
                result.putInt("CERT_TYPE", remote.certificateType);
                event(receiver, 0, result);
                return true;
            }
        }

        @Override
        public int getLastError(long clientId) {
            synchronized (AccessoryFrameworkStandIn.this) {
                Client client = mClients.get(clientId);
                return client == null ? 0 : client.lastError;
            }
        }
    }

    /**
     * SAGenericAdapter's commands: 1 connect the client, 2 connect an accessory, 3 disconnect it,
     * 4 list the connected ones, 5 end the client, 6 register its accessory callback, 7 set its
     * account details. Each answer holds a status code, 0 for success.
     */
    private class Generic extends ISAGenFrameworkManager.Stub {

        @Override
        public Bundle sendCommand(long clientId, int command, Bundle data) {
            synchronized (AccessoryFrameworkStandIn.this) {
                Bundle answer = new Bundle();
                Client client = mClients.get(clientId);
                int status = 0;
                if (command == 1) {
                    long id = mNextId++;
                    mClients.put(id, new Client(data.getString("packageName")));
                    answer.putLong("clientId", id);
                } else if (client == null) {
                    status = ERROR_NO_SUCH_CLIENT;
                } else if (command == 2 || command == 3) {
                    status = connect(data.getString("address"), data.getInt("transportType"), command == 2);
                } else if (command == 4) {
                    ArrayList<SAAccessory> connected = new ArrayList<SAAccessory>();
                    for (Device device : mDevices) {
                        connected.add(accessory(device));
                    }
                    answer.putParcelableArrayList("connectedAccessories", connected);
                } else if (command == 5) {
                    mClients.remove(clientId);
                } else if (command == 6) {
                    data.setClassLoader(ResultReceiver.class.getClassLoader());
                    client.accessoryCallback = data.getParcelable("resultReceiver");
                } else if (command == 7) {
                    status = data.getString("guid", "").isEmpty() || data.getString("token", "").isEmpty()
                            ? ERROR_ACCOUNT_INVALID_PARAMS : 0;
                    if (status == 0) {
                        client.account = data;
                    }
                } else {
                    status = ERROR_NO_SUCH_CLIENT;
                }
                answer.putInt("statusCode", status);
                return answer;
            }
        }

        /** Attaches or detaches the accessory at the address, telling the clients and the apps. */
        private int connect(String address, int transport, boolean attach) {
            Device device = null;
            for (Device attached : mDevices) {
                if (attached.address.equals(address)) {
                    device = attached;
                }
            }
            if (attach == (device != null)) {
                return attach ? ERROR_ACCESSORY_ALREADY_CONNECTED : ERROR_ACCESSORY_NOT_CONNECTED;
            }
            if (attach) {
                device = new Device(mNextId++, address, address, transport);
                mDevices.add(device);
            } else {
                mDevices.remove(device);
            }
            SAAccessory accessory = accessory(device);
            Parcel parcel = Parcel.obtain();
            accessory.writeToParcel(parcel, 0);
            Bundle event = new Bundle();
            event.putByteArray("accessory", parcel.marshall());
            parcel.recycle();
            if (!attach) {
                event.putInt("errorcode", ACCESSORY_DISCONNECTED_NORMAL);
            }
            for (Client client : mClients.values()) {
                if (client.accessoryCallback != null) {
                    event(client.accessoryCallback, attach ? 114 : 115, event);
                }
            }
            final Intent broadcast = new Intent(attach ? SAAccessory.ACTION_ACCESSORY_ATTACHED
                    : SAAccessory.ACTION_ACCESSORY_DETACHED);
            broadcast.putExtra(SAAccessory.EXTRA_DEVICE, accessory);
            mEvents.post(new Runnable() {
                @Override
                public void run() {
                    mContext.sendBroadcast(broadcast);
                }
            });
            return 0;
        }
    }

    /** An agent on an accessory that the test drives: it connects, writes and reads frames. */
    public final class RemotePeer {
        private final String key;
        private final Device device;
        private final SAServiceDescription description;
        private final Map<Long, BlockingQueue<byte[]>> mInbox = new HashMap<Long, BlockingQueue<byte[]>>();
        private volatile End end;
        private volatile boolean accepting = true;
        private byte[] certificate;
        private int certificateType;

        RemotePeer(String key, Device device, SAServiceDescription description) {
            this.key = key;
            this.device = device;
            this.description = description;
        }

        public String getKey() {
            return key;
        }

        public long getAccessoryId() {
            return device.id;
        }

        /** Whether connection requests from local agents are accepted. */
        public void setAccepting(boolean accept) {
            accepting = accept;
        }

        /** The certificate the framework reports when a local agent authenticates this peer. */
        public void setCertificate(byte[] publicKey, int type) {
            certificate = publicKey;
            certificateType = type;
        }

        public boolean isConnected() {
            return end != null;
        }

        /** Asks the local agent registered under localKey for a connection. */
        public void requestConnection(String localKey) {
            synchronized (AccessoryFrameworkStandIn.this) {
                Pending pending = new Pending(new End(null, this, key, device, null, null, null), localKey, null);
                mPending.add(pending);
                indicate(pending);
            }
        }

        /** Sends one blob, framed as a single unfragmented SDK packet. */
        public void send(int channelId, byte[] blob) {
            byte[] frame = new byte[blob.length + 1];
            System.arraycopy(blob, 0, frame, 1, blob.length);
            synchronized (AccessoryFrameworkStandIn.this) {
                deliver(end.other, channelId, frame);
            }
        }

        /** The next blob that reached this peer on the channel, joined from its fragments, or null. */
        public byte[] receive(int channelId, long timeoutMillis) throws InterruptedException {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            byte[] frame;
            do {
                frame = inbox(channelId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    return null;
                }
                blob.write(frame, 1, frame.length - 1);
            } while ((frame[0] & 1) == 1 && (frame[0] & 2) == 0);
            return blob.toByteArray();
        }

        public void close() {
            AccessoryFrameworkStandIn.this.close(end.connectionId);
        }

        synchronized BlockingQueue<byte[]> inbox(long channelId) {
            if (!mInbox.containsKey(channelId)) {
                mInbox.put(channelId, new LinkedBlockingQueue<byte[]>());
            }
            return mInbox.get(channelId);
        }
    }

    private static final class Client {
        final String packageName;
        int lastError;
        ResultReceiver accessoryCallback;
        Bundle account;

        Client(String packageName) {
            this.packageName = packageName;
        }
    }

    private static final class Registration {
        final String packageName;
        final SAServiceDescription description;

        Registration(String packageName, SAServiceDescription description) {
            this.packageName = packageName;
            this.description = description;
        }
    }

    private static final class Device {
        final long id;
        final String name;
        final String address;
        final int transport;
        final List<RemotePeer> peers = new ArrayList<RemotePeer>();

        Device(long id, String name, String address, int transport) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.transport = transport;
        }
    }

    /** One side of a connection: a local client's receivers, or a remote peer. */
    private static final class End {
        final Client client;
        final RemotePeer remote;
        final String key;
        final Device device;
        final List<String> channelIds;
        final List<ResultReceiver> channelReceivers;
        final ResultReceiver eventReceiver;
        String connectionId;
        End other;

        End(Client client, RemotePeer remote, String key, Device device, List<String> channelIds,
                List<ResultReceiver> channelReceivers, ResultReceiver eventReceiver) {
            this.client = client;
            this.remote = remote;
            this.key = key;
            this.device = device;
            this.channelIds = channelIds;
            this.channelReceivers = channelReceivers;
            this.eventReceiver = eventReceiver;
        }
    }

    private static final class Pending {
        final End initiator;
        final String targetKey;
        final ResultReceiver connectionReceiver;

        Pending(End initiator, String targetKey, ResultReceiver connectionReceiver) {
            this.initiator = initiator;
            this.targetKey = targetKey;
            this.connectionReceiver = connectionReceiver;
        }
    }
}
