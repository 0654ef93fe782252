package com.samsung.accessory.safiletransfer.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that client apps bind, with ISAFTManager's name as action and this app's package, to
 * reach SAFTNative.
 */
public class SAFTService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new SAFTNative(this);
	}
}
