/*
 * Holds the pieces needed to call the framework for one client: the framework service handle, the
 * caller's package name, a client id and the Android context. All are set once in the constructor,
 * and the client id is what framework queries such as the services-supported lookup receive. The
 * integer constants are message codes grouped by hundreds: 1xx for registration and query results,
 * 2xx for data-path events and 300 for disconnect.
 */
package com.samsung.accessory.api;

import android.content.Context;

class AccessoryServiceConnectionProxy {

	public static final String CONNECTION_ERROR_KEY = "ErrorKey";

	public static final int ONSUCCESS = 100;

	public static final int ONFAILURE = 101;

	public static final int ONQUERYCOMPLETE = 102;

	public static final int ON_PEER_INSTALLED = 105;

	public static final int ON_PEER_UNINSTALLED = 106;

	public static final int ONREAD = 201;

	public static final int ONSPACEAVAILABLE = 202;

	public static final int ONERROR = 203;
		
	public static final int ONRETRANSMISSIONFAILURE = 204;

	public static final int ONDISCONNECT = 300; 
	
	private final ISAFrameworkManager mService;

	private final String mPackageName;

	private final Context mContext;

	/**
	 * Unlike the other fields this one is not final, but nothing in this class changes it after
	 * construction.
	 */
	private long mClientId = 0;

	AccessoryServiceConnectionProxy(
			Context context,
			String packageName,
			long clientId,
			ISAFrameworkManager service) {
		mPackageName = packageName;
		mContext = context;
		mService = service;
		mClientId = clientId;
	}

	String getPackageName() {
		return mPackageName;
	}
	
	long getClientId() {
		return mClientId;
	}

	ISAFrameworkManager getService() {
		return mService;
	}	
	
	Context getContext() {
		return mContext;
	}	
}
