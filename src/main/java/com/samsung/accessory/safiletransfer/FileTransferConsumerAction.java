package com.samsung.accessory.safiletransfer;

import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;

/**
 * What SAFTManager asks of a file-transfer agent, reached through the agent's binder.
 */
public interface FileTransferConsumerAction {

	void requestCancel(CancelRequest cancelRequest);

	/**
	 * Answers the pending setup request: accepted into storePath, or rejected with suggestedError.
	 */
	void confirmRequest(int suggestedError, String storePath, boolean acceptCurrent);

	String getAgentPackagename(String peerId);

	void registerFileEventCallback(FileEventCallback callback);
}
