package com.samsung.accessory.safiletransfer;

import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

/**
 * Events of a transfer, reported by the agent to the one who registered (SAFTManager).
 */
public interface FileEventCallback {

	void onError(int transactionId, CtrlResponse response);

	void onProgressChanged(int transactionId, long progress);

	void onTransferComplete(SetupRequest request);
}
