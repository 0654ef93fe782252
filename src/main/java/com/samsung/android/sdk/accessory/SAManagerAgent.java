/*
 * Base agent that, on creation, fetches the default SAAdapter on a background thread and keeps it
 * in mSaAdapter. getAgentPackagename then uses the adapter to find the package behind an agent ID.
 * The class also defines the transport bit flags that the configuration parser ORs into masks.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

abstract public class SAManagerAgent extends SAAgent {

	private static String TAG= "SAManagerAgent";

	protected SAManagerAgent(String action,
			Class<? extends SASocket> socketClass) {
		super(action, socketClass);
	}

	public static final String ACTION_ACCESSORY_ATTACHED = "android.accessory.device.action.ATTACHED";

	public static final String ACTION_ACCESSORY_DETACHED = "android.accessory.device.action.DETACHED";

	public static final int TRANSPORT_NONE = 0;

	public static final int TRANSPORT_WIFI = 1;

	public static final int TRANSPORT_BT = 2;

	public static final int TRANSPORT_BLE = 4;

	/**
	 * 255 sets all eight low bits, so OR-ing it into any mask of these flags gives 255.
	 */
	public static final int TRANSPORT_ALL = 255;

	/**
	 * Set on the thread that getAdapterInstance starts and read on others, hence volatile.
	 */
	volatile SAAdapter mSaAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		if (getApplicationContext() == null) {
			Log.e(TAG, "SAManagerAgent Context is NULL");
		}
		// onCreate returns before the adapter exists. mSaAdapter stays null until the thread
		// finishes, or permanently if getDefaultAdapter throws, in which case onError runs on that
		// thread.
		getAdapterInstance();
	}

	private void getAdapterInstance() {

		Thread t = new Thread(new Runnable() {

			public void run() {

				try {
					mSaAdapter = SAAdapterAccessor.getDefault()
							.getDefaultAdapter(SAManagerAgent.this);
				} catch (SAException e) {
					Log.e(SAManagerAgent.TAG, e.getMessage());
					onError(e.getMessage(), SAAdapter.ERROR_FATAL);
				}

			}
		});
		t.start();
	}

	public String getAgentPackagename(String agentID) {

		String toRet= null;
		// This check only confirms the adapter was created; the lookup asks for the default
		// adapter again, and on SAException the method returns null after calling onError.
		if (mSaAdapter != null) {
			try {
				toRet = SAAdapterAccessor.getDefault().getPackageName(
						SAAdapterAccessor.getDefault().getDefaultAdapter(this),
						agentID);
			} catch (SAException e) {
				Log.e(TAG,e.getMessage());
				onError(e.getMessage(), SAAdapter.ERROR_FATAL);
			}
		}else{
			Log.e(TAG,"getAgentPackagename:Failed as no Adapter created");
		}

		return toRet;
	}
}
