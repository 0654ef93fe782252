package com.samsung.accessory.safiletransfer;

import android.os.Handler;

import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;

public class CommandManager {

	public enum FileTransferServiceRole {
		SENDER, RECEIVER
	}

	public CommandManager(ChannelWriter writer, Handler handler, FileTransferServiceRole role,
			CurrentState state) {
	}

	public void handleIncomingCommand(byte[] command) {
	}

	public boolean confirmSetup(int reason, boolean accept) {
		return false;
	}

	public void sendCancelRequest(CancelRequest request) {
	}

	public void sendProgressToSender(long progress) {
	}

	public void sendCompletionRequest() {
	}

	public void cleanup() {
	}
}
