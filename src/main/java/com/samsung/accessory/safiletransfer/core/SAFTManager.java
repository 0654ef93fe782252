package com.samsung.accessory.safiletransfer.core;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.safiletransfer.datamodel.RemoteAgent;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

public class SAFTManager {

	public static SAFTManager getManager(Context context) {
		return null;
	}

	public boolean registerCallback(int transId, ResultReceiver receiver) {
		return false;
	}

	public Bundle sendFile(String srcPath, String destPath, RemoteAgent remoteAgent) {
		return new Bundle();
	}

	public int receiveFile(int transId, String path, boolean accept) {
		return -1;
	}

	public void cancelFile(int transId) {
	}

	public void onFileRequest(SetupRequest request, String packageName) {
	}
}
