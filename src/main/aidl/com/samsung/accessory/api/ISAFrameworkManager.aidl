package com.samsung.accessory.api;

import com.samsung.accessory.api.DeathCallback;
import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAAccessoryV2;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.api.SAServiceDescriptionV2;

/** The accessory framework service that SAAdapter binds; every call names the client id it gave. */
interface ISAFrameworkManager {
    long makeFrameworkConnection(String packageName, in ResultReceiver incrUpdateReceiver);
    void registerDeathCallback(DeathCallback callback);
    boolean tearFrameworkConnection(long clientId);

    String registerComponent(long clientId, in SAServiceDescription description);
    String registerComponentExt(long clientId, in SAServiceDescriptionV2 description);
    boolean deregisterComponent(long clientId, String registeredKey);
    SAServiceDescription retrieveServiceDescription(long clientId, String registeredKey);
    List<SAServiceDescription> getServicesRegistered(long clientId, int transportId);
    String getPackageName(long clientId, String peerId);

    void initiateCapabilityExchange(long clientId, in SAServiceDescription desiredService, long accessoryId, in ResultReceiver receiver);
    List<SAAccessory> getAttachedDevices(long clientId, int transportId);
    List<SAAccessory> getSupportedDevices(long clientId);
    List<SAAccessoryV2> getSupportedDevicesV2(long clientId);
    List<SAServiceDescription> getServicesSupported(long clientId, long accessoryId);

    boolean createServiceConnection(long clientId, long accessoryId, String registeredKey, String peerId,
            in ResultReceiver connectionReceiver, in List<String> channelIds,
            in List<ResultReceiver> channelReceivers, in ResultReceiver connectionEventReceiver);
    String serviceConnectionResponse(long clientId, long accessoryId, String localKey, String peerKey,
            boolean accept, in List<String> channelIds, in List<ResultReceiver> channelReceivers,
            in ResultReceiver connectionEventReceiver);
    boolean write(long clientId, long channelId, String connectionId, in byte[] data);
    boolean closeServiceConnection(long clientId, String connectionId);

    boolean sendAppAuthenticateRequest(long clientId, String localKey, String peerId, String profileId,
            long accessoryId, in ResultReceiver receiver);
    int getLastError(long clientId);
}
