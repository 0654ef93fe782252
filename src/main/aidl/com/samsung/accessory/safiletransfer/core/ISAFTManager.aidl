package com.samsung.accessory.safiletransfer.core;

/** What client apps call on the file-transfer service (SAFTNative). */
interface ISAFTManager {
    boolean registerCallbackFacilitator(int transId, in ResultReceiver receiver);
    Bundle sendCommand(String request);
}
