/*
 * Keeps one process-wide adapter bound to the accessory framework service and forwards
 * registration, peer discovery, authentication, connection and write calls to it through the
 * connection proxy, tagging each call with the client id the framework handed out.
 * getDefaultAdapter binds and blocks until mServiceConn's onServiceConnected publishes the proxy
 * and id; every other method then checks that proxy and returns null, false, 0 or "" when it is
 * absent. Asynchronous answers come back through ResultReceiver subclasses that turn framework
 * bundles into SAPeerAgent lists or connection ids for the caller's callback. Peer discovery
 * callbacks are kept in a map keyed by profile id plus role suffix, so later incremental updates
 * reach the same callback. A remote failure or disconnect sends ACTION_FRAMEWORK_DIED to each
 * configured service end point, and releasing the last agent unbinds and resets the shared state.
 */
package com.samsung.accessory.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import com.samsung.android.sdk.accessory.SAAdapterAccessor;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAConfigUtil;
import com.samsung.android.sdk.accessory.SAException;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SAAdapter {
	private static final String TAG = "SAAdapter";
	
	/**
	 * Client id from makeFrameworkConnection; 0 means no usable framework connection, and it is
	 * set back to 0 by teardown and disconnect.
	 */
	private long mUniqueId = 0;
	/**
	 * Discovery callbacks keyed by profile id plus "_0" or "_1". It is written by
	 * getListOfPeerAgents and read from IncrUpdateReceiver callbacks, hence the synchronized
	 * wrapper.
	 */
	private final Map<String, PeerRequestCallback> mCallbackMap =
			Collections.synchronizedMap(new HashMap<String, PeerRequestCallback>());
	/**
	 * Agents currently holding the adapter; the framework connection is torn down once this
	 * becomes empty in releaseDefaultAdapter.
	 */
	private final Set<SAAgent> mAgentContexts = new HashSet<SAAgent>();
	
	/**
	 * Single shared instance, created lazily under the class lock in getDefaultAdapter.
	 */
	private static SAAdapter m_OnlyInstance;
	private  Context mContext;
	private  SASdkConfig mSdkConfig;
	
	/**
	 * Transports are bit flags so they can be combined and tested with a mask, e.g. BT|BLE is 2|4
	 * = 6.
	 */
	public static final int TRANSPORT_NONE = 0;
	public static final int TRANSPORT_WIFI = 1;
	public static final int TRANSPORT_BT = 1 << 1;
	public static final int TRANSPORT_BLE = 1 << 2;
	public static final int TRANSPORT_USB = 1 << 3;
	public static final int TRANSPORT_SCS = 1 << 4;
	/**
	 * 0xFF sets all eight low bits, covering every flag above.
	 */
	public static final int TRANSPORT_ALL = 0xFF;
	
	public static final String ACTION_REGISTER_AFTER_INSTALL = "android.accessory.device.action.REGISTER_AFTER_INSTALL";
	public static final String ACTION_ACCESSORY_SERVICE_CONNECTION_IND = "android.accessory.service.action.ACCESSORY_SERVICE_CONNECTION_IND";
	public static final String ACTION_FRAMEWORK_DIED = "com.samsung.accessory.action.FRAMEWORK_DIED";
	
	public static final String EXTRA_SERVICE_PEER_KEY = "android.accessory.device.extra.ServiceConsumerKey";
	public static final String EXTRA_SERVICE_LOCAL_REGISTERED_KEY = "android.accessory.device.extra.ServiceProviderKey";
	
	public static final int ERROR_FINDPEER_NO_DESIRED_DEVICE = 1795;   //No such device attached
	public static final int ERROR_FINDPEER_DEVICE_ATTACHED_NO_DESIRED_SERVICE = 1796; //Service not found in an attached device
	
	/**
	 * 2 << 10 evaluates to 2048.
	 */
	public static final int ERROR_FATAL	= (2 << 10);
	public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1793;
	public static final int FINDPEER_SERVICE_NOT_FOUND = 1794;
	/**
	 * Milliseconds, so getDefaultAdapter waits up to ten seconds for the bind to complete.
	 */
	public static final int ACCESSORY_SERVICE_BIND_TIMEOUT = 10000;
	
	static {
		//Expose package-private adapter functionality to the SDK package
		SAAdapterAccessor.DEFAULT = new SAAdapterAccessorImpl();
	}
    
	/**
	 * Receives the one-off result of getListOfPeerAgents through onPeersFound and later found or
	 * lost peers through onPeerStatusChanged.
	 */
	public static interface PeerRequestCallback {
		void onPeersFound(int error, List<SAPeerAgent> peerAgents);
		void onPeerStatusChanged(int status, List<SAPeerAgent> peerAgents);
	}
	
	/**
	 * Told the certificate type code, the peer's key bytes and an error code once
	 * requestPeerAuthentication finishes or fails.
	 */
	public static interface PeerAuthenticationCallback {
		void onPeerAuthenticationComplete(SAPeerAgent uPeerAgent,int certType,byte [] publicKey,int error);
	}
	
	/**
	 * Receives the connection id from ConnectionReceiver, or null when the connection failed.
	 */
	public static interface ConnectionRequestCallback {
		void onConnectionStatusAvailable(String connectionHandle);
	}
    
	
	/**
	 * Instances come only from getDefaultAdapter, which keeps the single shared one.
	 */
	private SAAdapter() {
		//Restrict Construction
	}
	
	
	
	/**
	 * Returns the shared adapter, binding to the framework first when no proxy exists and blocking
	 * the caller until the connection arrives or the timeout passes. The SDK config must load
	 * before binding; a failure there or a rejected bindService is raised as ERROR_FATAL. Holding
	 * the class lock keeps two agents from binding at once.
	 */
	synchronized static SAAdapter getDefaultAdapter(SAAgent agentContext) 
			throws SAException{
		if(null == m_OnlyInstance) {
			m_OnlyInstance = new SAAdapter();
		}
			
		if(m_OnlyInstance.mServiceConnectionProxy == null) {
			//Connection may have never been acquired or 
			//may have been acquired by another Agent, but then killed by a crash in between.
			//either unbinded/ended relation with framework
			m_OnlyInstance.mContext = agentContext.getApplicationContext();
			
			//Initialize SDK config to know whether to user old Framework protocols or new framework protocol
			try {
				m_OnlyInstance.mSdkConfig = new SASdkConfig(agentContext.getApplicationContext());
			}catch (SAException e) {
				Log.e(TAG,"getDefaultAdapter: Service Connection Failed");
				throw new SAException(ERROR_FATAL,"Is the Samsung Accessory Service Framework installed?!");
			}
			
			synchronized (m_OnlyInstance) {
				// The bind targets the framework package with the ISAFrameworkManager class name
				// as action, and BIND_AUTO_CREATE starts the service if it is not running.
				if(!m_OnlyInstance.mContext.bindService(
						new Intent(ISAFrameworkManager.class.getName()).setPackage(SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE),
						m_OnlyInstance.mServiceConn, Context.BIND_AUTO_CREATE)) {
				    //Service binding could have failed since service is not installed on device
					Log.e(TAG,"getDefaultAdapter: Service Connection Failed");
				    throw new SAException(ERROR_FATAL,"Is the Samsung Accessory Service Framework installed?!");
				}
				//here we wait till the onServiceConnected() callback is received
				try {
					Log.i(TAG,"getDefaultAdapter: About start waiting");
					// The loop ends once onServiceConnected has set the proxy (with an id, or 0
					// when makeFrameworkConnection failed) or when the timeout has passed in all.
					// wait() releases only this instance's monitor, which onServiceConnected
					// must take to notify.
					long left, waitUntil = System.currentTimeMillis() + ACCESSORY_SERVICE_BIND_TIMEOUT;
					while(m_OnlyInstance.mUniqueId == 0 && m_OnlyInstance.mServiceConnectionProxy == null
							&& (left = waitUntil - System.currentTimeMillis()) > 0) {
						m_OnlyInstance.wait(left);
					}
				}catch (InterruptedException e) {
					throw new SAException(ERROR_FATAL,e);
				}
				
				// No connection in time, no connection id, or the framework disconnected between
				// the notify and this check: the binding is let go, so the next call binds again.
				if(m_OnlyInstance.mServiceConnectionProxy == null || m_OnlyInstance.mUniqueId == 0) {
					m_OnlyInstance.tearServiceConnection();
					throw new SAException(ERROR_FATAL, "Unable to bind to Samsung Accessory Service!");
				}
				else
					Log.i(TAG,"getDefaultAdapter: Woken up , Service Connected");
			}
		} // End check for null connection
		
		// Every caller is recorded, even when already connected. The set ignores duplicates, so
		// one release removes an agent however many times it was added. It is changed under the
		// instance's monitor, as releaseDefaultAdapter does.
		synchronized (m_OnlyInstance) {
			m_OnlyInstance.mAgentContexts.add(agentContext);
		}
		return m_OnlyInstance;
	}
	
	/**
	 * Returns the shared instance without binding, so it is null until getDefaultAdapter has run
	 * once.
	 */
	static SAAdapter getDefaultInstance() {
		return m_OnlyInstance;
	}
	
	/**
	 * Asks the framework for the description registered under the given provider id; null when not
	 * connected or the call fails.
	 */
	SAServiceDescription retrieveServiceProviderDescription(String serviceproviderId) {
		try {
			if(mServiceConnectionProxy!=null) { 
				return mServiceConnectionProxy.getService().retrieveServiceDescription(
						mServiceConnectionProxy.getClientId(), serviceproviderId);
			}
		} catch (RemoteException e) {
           e.printStackTrace();
           informAppOfRemoteServiceDeath();
		}
		return null;
	}

	/**
	 * Starts a capability exchange for the desired service and answers through CapexReceiver,
	 * while also storing the callback for later incremental peer updates.
	 */
	synchronized void getListOfPeerAgents(SAServiceDescription desiredService,long accId, 
			PeerRequestCallback peerRequestCallback) {
		Log.d(TAG,"in getListOfPeerAgents()");
		
		// A null description, or no framework connection, is answered at once with ERROR_FATAL
		// and an empty list, and nothing is stored in the callback map.
		if(null == desiredService || null == mServiceConnectionProxy) {
			peerRequestCallback.onPeersFound(ERROR_FATAL, new ArrayList<SAPeerAgent>());
		}
		else {
			String desiredProfile = desiredService.getServiceProfileId();
			//suffix the profile with the role of the peers being searched for
			if(desiredService.getRole() == SAServiceDescription.SAROLE_CONSUMER) {
				desiredProfile += "_0";
			}
			else {
				desiredProfile += "_1";
			}
			//update the Callback map
			if(mCallbackMap.containsKey(desiredProfile)) {
				mCallbackMap.remove(desiredProfile);
			}
			mCallbackMap.put(desiredProfile,peerRequestCallback);
			
			Log.d(TAG,"Desired: " + desiredService.getTransportId() + desiredService.getServiceProfileId());
			
			// A null handler makes the receiver run its callback on whichever thread delivers the
			// result.
			CapexReceiver capexReceiver = new CapexReceiver(null, desiredService, peerRequestCallback);
			try {
		        mServiceConnectionProxy.getService().initiateCapabilityExchange(
		        		mServiceConnectionProxy.getClientId(), desiredService, accId, capexReceiver);
			}catch (RemoteException e) {
				e.printStackTrace();
				informAppOfRemoteServiceDeath();
			}
		}
	}
	
	/**
	 * Picks the registration protocol by framework version: version 2 or later wraps the
	 * description and goes through registerComponentExt, older ones use registerComponent. Returns
	 * the framework's key, or "" when not connected or the remote call fails.
	 */
	String register(SAServiceDescription uServiceDescription) {
		String retval = "";
		if(m_OnlyInstance.mSdkConfig.getFrameworkVersion() >= SASdkConfig.ACCESSORY_FRAMEWORK_VERSION_2) {
			Log.i(TAG,"register('" + uServiceDescription.getFriendlyName() +
				 	"') :  on NEW Accessory Framework");
			retval = register(new SAServiceDescriptionV2(uServiceDescription));
		}
		else {
			Log.i(TAG,"register('" + uServiceDescription.getFriendlyName() +
					"') :  on LEGACY Accessory Framework");
			try {
		        if(mServiceConnectionProxy!=null) {
		        	return mServiceConnectionProxy.getService().registerComponent(
		        			mServiceConnectionProxy.getClientId(), uServiceDescription);
		        }
			} catch (RemoteException e) {
				e.printStackTrace();
	           informAppOfRemoteServiceDeath();
			}
		}
		
		return retval;
	}
	
	/**
	 * Registers an extended description and returns its key, or "" on no connection or remote
	 * failure.
	 */
	String register(SAServiceDescriptionV2 uServiceDescription) {
		try {
	        if(mServiceConnectionProxy!=null) {
	        	return mServiceConnectionProxy.getService().registerComponentExt(
	        			mServiceConnectionProxy.getClientId(), uServiceDescription);
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return "";
	}
	
	/**
	 * Removes a registration by provider id; false when not connected or the call fails.
	 */
	boolean unRegisterServiceProvider(String providerId) {
		try {
	        if(mServiceConnectionProxy!=null) {
	        	return mServiceConnectionProxy.getService().deregisterComponent(
	            		mServiceConnectionProxy.getClientId(), providerId);
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return false;
	}

	SAAccessory addDevice(int transportId, String address) {
		return null;
	}

	/**
	 * Same remote call as unRegisterServiceProvider, taking the key that register returned.
	 */
	boolean deregisterServiceProvider(String keyReturnedByRegister) {
		try {
	        if(mServiceConnectionProxy!=null) {
	        	return mServiceConnectionProxy.getService().deregisterComponent(
	            		mServiceConnectionProxy.getClientId(), keyReturnedByRegister);
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return false;
	}
	/**
	 * Returns the framework's list for the transport mask, or null without a connection or on
	 * remote failure.
	 */
	List<SAServiceDescription> getServicesRegistered(int transportId) {
		try {
	        if(mServiceConnectionProxy!=null) {
	            return mServiceConnectionProxy.getService().getServicesRegistered(
	            		mServiceConnectionProxy.getClientId(), transportId);
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return null;
	}
	/**
	 * Returns the framework's attached devices for the transport mask; null without a connection
	 * or on failure.
	 */
	List<SAAccessory> getAttachedDeviceList(int transportId) {
		try {
	        if(mServiceConnectionProxy!=null) {
	            return mServiceConnectionProxy.getService().getAttachedDevices(
	            		mServiceConnectionProxy.getClientId(), transportId);
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return null;
	}
	/**
	 * Used by CapexReceiver on frameworks older than version 2; null without a connection or on
	 * failure.
	 */
	private List<SAAccessory> getListOfSupportedDevices() {
		try {
	        if(mServiceConnectionProxy!=null) {
	            return mServiceConnectionProxy.getService().getSupportedDevices(
	            		mServiceConnectionProxy.getClientId());
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return null;
	}
	/**
	 * Version 2 counterpart of getListOfSupportedDevices; CapexReceiver unwraps each SAAccessoryV2
	 * into its SAAccessory.
	 */
	private List<SAAccessoryV2> getListOfSupportedDevicesV2() {
		try {
	        if(mServiceConnectionProxy!=null) {
	            return mServiceConnectionProxy.getService().getSupportedDevicesV2(
	            		mServiceConnectionProxy.getClientId());
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return null;
	}
	/**
	 * Asks the framework to open a service connection to the peer with the given channels. The
	 * boolean only reports whether the request was accepted; the connection id arrives later
	 * through ConnectionReceiver to connRequestCallback.
	 */
	boolean makeServiceConnectionAtomic(SAAdapter uAdapter, SAAccessory uAccessory, String registeredKey, 
			String peerId, List<String> uChannelNumberList,List<ResultReceiver> uChannelResultReceiverList, 
			ResultReceiver uConnectionEventReceiver, ConnectionRequestCallback  connRequestCallback) {
		try {
			ConnectionReceiver uConnectReceiver = new ConnectionReceiver(connRequestCallback);
			if(mServiceConnectionProxy!=null && mServiceConnectionProxy.getService() != null) {
				return this.getConnectionProxy().getService().createServiceConnection(
	        			getConnectionProxy().getClientId(),uAccessory.getId(), registeredKey, peerId, uConnectReceiver, 
	        			uChannelNumberList, uChannelResultReceiverList, uConnectionEventReceiver);
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return false;
	}
	
	/**
	 * Turns the framework's connection result into a single onConnectionStatusAvailable call,
	 * reading the id from the SERVICE_CONNECTION_ID bundle entry.
	 */
	static class ConnectionReceiver extends ResultReceiver {
		private static final String SERVICE_CONNECTION_ID = "android.accessory.consumer.ServiceConnectionId";
		
		private final ConnectionRequestCallback mCallback;

		public ConnectionReceiver(ConnectionRequestCallback callback) {
			super(null);
			mCallback = callback;
		}
		
		@Override
		  protected void onReceiveResult(int resultCode, Bundle resultBundle) {
			// ONSUCCESS carries the connection id and ONFAILURE reports failure as a null id. Any
			// other code is only logged and the callback never runs.
			switch(resultCode) {
			case AccessoryServiceConnectionProxy.ONSUCCESS:
				String connectionId = resultBundle.getString(SERVICE_CONNECTION_ID);
				Log.i(TAG,"ConnectionID reeived is " + connectionId);
				synchronized (this) {
					mCallback.onConnectionStatusAvailable(connectionId);
				}
				break;
			case AccessoryServiceConnectionProxy.ONFAILURE:
				Log.i(TAG,"Service Conection Failed");
				synchronized (this) {
					mCallback.onConnectionStatusAvailable(null);
				}
				break;
			default:
				Log.i(TAG,"Unknown result code");
			}
		}
	}
	
	/**
	 * Sends the local answer to a peer's connection request, accepting or rejecting it, and
	 * returns the connection handle. A null or empty handle from the framework is logged and
	 * returned as null, so callers test only for null.
	 */
	String serviceConnectionAcceptAtomic(SAPeerAgent peerAgent, String uLocalRegisteredKey,
			String uRemoteConsumerKey, boolean bAccept,List<String> uChannelNumberList, 
			List<ResultReceiver> uChannelResultReceiverList, ResultReceiver uConnectionEventReceiver) {
        try {
    		if(mServiceConnectionProxy!=null && mServiceConnectionProxy.getService() != null) {
    			String connectionHandle = this.getConnectionProxy().getService().serviceConnectionResponse(getConnectionProxy().getClientId(),
	        			SAPeerAgentAccessor.getDefault().getAccessoryId(peerAgent), uLocalRegisteredKey, uRemoteConsumerKey,
	        			bAccept,uChannelNumberList, uChannelResultReceiverList,uConnectionEventReceiver);
    			
    			if(connectionHandle == null || connectionHandle.length() == 0) {
    				Log.e(TAG,"Connection failed for local key:" + uLocalRegisteredKey + " Remote Key:" + uRemoteConsumerKey + "for device:" 
    						+ SAPeerAgentAccessor.getDefault().getAccessoryId(peerAgent));
    				return null;
    			}
	        	return connectionHandle;
	        }
        } catch (RemoteException e) {
            e.printStackTrace();
            informAppOfRemoteServiceDeath();
        }
        return null;
    }
	/**
	 * Ends the framework connection and resets the adapter so the next getDefaultAdapter starts
	 * over, returning the framework's teardown result, which is false when there was no service or
	 * the call failed. Registered discovery callbacks are dropped as well.
	 */
	boolean tearServiceConnection() {
		boolean status = false;
		try {
			if(mServiceConnectionProxy!=null && mServiceConnectionProxy.getService() != null) {
				status = mServiceConnectionProxy.getService().tearFrameworkConnection(
		    			mServiceConnectionProxy.getClientId());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		// Unbinding and state reset run even when the remote teardown failed. Clearing the proxy
		// makes the next getDefaultAdapter bind again. Resetting mUniqueId to 0 makes its wait
		// loop block until the new connection arrives or the timeout passes.
		m_OnlyInstance.mContext.unbindService(mServiceConn);
		m_OnlyInstance.mServiceConnectionProxy = null;
		mCallbackMap.clear();
		mUniqueId = 0;
		return status;
	}
	
	
	/**
	 * Returns the package name the framework reports for a peer id, or "" when not connected or on
	 * failure.
	 */
	String getPackageName(String peerId) {
		String providerPackage = "";
		try {
			if(m_OnlyInstance!=null && mServiceConnectionProxy!=null && mServiceConnectionProxy.getService()!=null)
			{
				providerPackage = m_OnlyInstance.mServiceConnectionProxy.getService().getPackageName(
						m_OnlyInstance.mServiceConnectionProxy.getClientId(), peerId);				
			}
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return providerPackage;
	}
    
	/**
	 * Sends an authentication request for the peer and reports through PeerAuthenticationReceiver
	 * when the framework accepts it. Every failure path calls the callback at once, so the caller
	 * always hears back once.
	 */
	void requestPeerAuthentication(SAPeerAgent uPeerAgent, String localRegisteredKey,String profileId,PeerAuthenticationCallback uCallback) {
		Log.d(TAG,"requestPeerAuthentication()");
		try {
			PeerAuthenticationReceiver authReceiver = new PeerAuthenticationReceiver(null, uPeerAgent, uCallback);
			if(m_OnlyInstance!=null && mServiceConnectionProxy!=null && mServiceConnectionProxy.getService()!=null)
			{		
				boolean canAuth = m_OnlyInstance.mServiceConnectionProxy.getService().sendAppAuthenticateRequest(
						m_OnlyInstance.mServiceConnectionProxy.getClientId(), 
						localRegisteredKey ,uPeerAgent.getPeerId() ,profileId,
						uPeerAgent.getAccessoryId(),authReceiver);
				// The framework refused the request, so the callback gets cert type 1547 and error
				// 1546 with no key.
				if(!canAuth) {
					uCallback.onPeerAuthenticationComplete(uPeerAgent, 1547, null, 1546);
				}
			}
			else {
				// Not connected: reported at once with cert type 1547, no key and ERROR_FATAL.
				uCallback.onPeerAuthenticationComplete(uPeerAgent, 1547, null, ERROR_FATAL);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			uCallback.onPeerAuthenticationComplete(uPeerAgent, 1547, null, ERROR_FATAL);
            informAppOfRemoteServiceDeath();
		}		
	}
	
	/**
	 * Unlike the other forwarding methods, failure is raised instead of returned: a remote error
	 * is rethrown after notifying end points, and a missing connection throws a new
	 * RemoteException.
	 */
	boolean write(String connectionId, long channelId, byte[] data) throws RemoteException {
		if( (null != m_OnlyInstance) && (null != mServiceConnectionProxy) && (null != mServiceConnectionProxy.getService()) ) {
			try {
	            return this.m_OnlyInstance.mServiceConnectionProxy.getService().write(
                		m_OnlyInstance.mServiceConnectionProxy.getClientId(), channelId, connectionId, data);
			}
			catch (RemoteException e) {
				e.printStackTrace();
                informAppOfRemoteServiceDeath();
				throw e;
			}
		}
		throw new RemoteException("Write Failed.Samsung Accessory Framework is not connected/has died.");
	}
    
	/**
	 * Closes the connection by id; false when not connected or on failure.
	 */
	boolean closeServiceConnection(String connectionId) {
		if( (null != m_OnlyInstance) && (null != mServiceConnectionProxy) && (null != mServiceConnectionProxy.getService()) ) {
		try {
            return this.m_OnlyInstance.mServiceConnectionProxy.getService().closeServiceConnection(
                		m_OnlyInstance.mServiceConnectionProxy.getClientId(),connectionId);
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		}
		return false;
	}
	
	/**
	 * Returns the framework's last error for this client, or 0 when not connected or the query
	 * fails.
	 */
	int getLastErrorCode() {
		try {
			if(mServiceConnectionProxy!=null && mServiceConnectionProxy.getService() != null) {
	            return mServiceConnectionProxy.getService().getLastError(mServiceConnectionProxy.getClientId());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
            informAppOfRemoteServiceDeath();
		}
		return 0;
	}
	/**
	 * Access variable in a controlled way
	 */
	AccessoryServiceConnectionProxy mServiceConnectionProxy;
	/**
	 * Callers must null-check the result, since disconnect and teardown set it to null.
	 */
	AccessoryServiceConnectionProxy getConnectionProxy() {
		return mServiceConnectionProxy;
	}
	
	SASdkConfig getSdkConfiguration() {
		return m_OnlyInstance.mSdkConfig;
	}
	
	/**
	 * Tears down the connection directly, leaving the agent set unchanged.
	 */
	void cleanUponAppCrash() {
		tearServiceConnection();
	}
	
	//notify every registered service end point that the framework has died
	private void informAppOfRemoteServiceDeath() {
		// Each end point class named in the app's accessory configuration is started with
		// ACTION_FRAMEWORK_DIED, so every provider or consumer learns of the loss, even if it made
		// no call.
		SAConfigUtil uConfigUtils = SAConfigUtilAccessor.getDefault().getDefaultInstance(mContext);
		List<String> uProviderList = SAConfigUtilAccessor.getDefault().getListOfServiceEndPoints(uConfigUtils);
		Iterator<String> it = uProviderList.iterator();
		while(it.hasNext()) {
			String uClassNameInstantiated = it.next();
			Intent deathInformant = new Intent(ACTION_FRAMEWORK_DIED);
			deathInformant.setClassName(mContext, uClassNameInstantiated);
			mContext.getApplicationContext().startService(deathInformant);
		}
	}
	
	/**
	 * Removes the agent and tears down only when it was present and was the last one. Example:
	 * with agents A and B, releasing A leaves {B}; releasing A again changes nothing; releasing B
	 * empties the set and unbinds.
	 */
	void releaseDefaultAdapter(SAAgent agentContext) {
		synchronized(m_OnlyInstance) {
			//tear down the framework connection once the last agent is released
			if(m_OnlyInstance.mAgentContexts.remove(agentContext) && m_OnlyInstance.mAgentContexts.isEmpty()) {
				Log.i(TAG,"Ending Framework connection & unbinding from Accessory Frameowrk");
				tearServiceConnection();
			}
		}
	}

	/**
	 * Bridges Android's bind callbacks to the waiting getDefaultAdapter and to the rest of the
	 * adapter's state.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (service != null) {
				Log.d(TAG,"SERVICE CONNECTED");
				ISAFrameworkManager mAccessoryService = ISAFrameworkManager.Stub.asInterface(service);
				if (mAccessoryService != null) {
					try {
						// The returned id becomes mUniqueId; if this call throws, mUniqueId stays
						// 0 and getDefaultAdapter fails after being woken. The IncrUpdateReceiver
						// passed here receives later peer install and uninstall events.
						mUniqueId = mAccessoryService.makeFrameworkConnection(mContext.getPackageName(),new IncrUpdateReceiver(null));
						// The death callback lets the framework identify this app by package name.
						mAccessoryService.registerDeathCallback(new DeathCallback.Stub() {
							@Override
							public String getAppName() throws RemoteException {
								return mContext.getPackageName();
							}
						});
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} // End of instance check
				
				// The proxy is set even when the connection call failed, so the waiting loop
				// wakes; the mUniqueId check in getDefaultAdapter then rejects it.
				mServiceConnectionProxy = new AccessoryServiceConnectionProxy(mContext, mContext.getPackageName(),
						  mUniqueId, ISAFrameworkManager.Stub.asInterface(service)); 
				
				// notifyAll needs the same monitor getDefaultAdapter waits on; a null binder skips
				// all of this and the waiter times out.
				synchronized(m_OnlyInstance) { //wake up caller if it was waiting for connection
					m_OnlyInstance.notifyAll();
					Log.i(TAG,"onServiceConnected: Just notified");
				}
	    	}
		}

		// Clearing the proxy makes forwarding calls return their empty results and makes the next
		// getDefaultAdapter bind again; end points are then told the framework died.
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG,"SERVICE DISCONNECTED");
			mServiceConnectionProxy = null;
			mUniqueId = 0;
			informAppOfRemoteServiceDeath();
		}
	};
	
	/**
	 * Handles incremental peer install and uninstall events from the framework and routes each to
	 * the discovery callback registered for that profile and role.
	 */
	class IncrUpdateReceiver extends ResultReceiver {

		public IncrUpdateReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if(resultData != null) {
				SAServiceDescription service = null;

				// The accessory comes as marshalled Parcel bytes and is rebuilt through
				// SAAccessoryV2.CREATOR; the parcel is recycled in finally even if rebuilding
				// throws.
				byte[] unmarshalledParcel = resultData.getByteArray("android.accessory.device.extra.Accessory");
				if(unmarshalledParcel != null) {
					Parcel p = null;
					SAAccessoryV2 myAcc = null;
					try {
						//Create Parcel
						p = Parcel.obtain();
						//Unmarshall
						p.unmarshall(unmarshalledParcel, 0, unmarshalledParcel.length);
						p.setDataPosition(0);
						myAcc = SAAccessoryV2.CREATOR.createFromParcel(p);
					} finally {
						//Free parcel
						if(p != null)
							p.recycle();
					}
					if(null == myAcc || null == myAcc.getAccessory()) {
						Log.i(TAG,"Accessory  from framework is null ");
						return;
					}
					else {
						// Only the first service of the accessory is used, wrapped as a single
						// peer agent.
						service =  (myAcc.getAccessory()).getService().get(0);
						List<SAPeerAgent> uAgentList = new ArrayList<SAPeerAgent>();
						uAgentList.add(SAPeerAgentAccessor.getDefault().makePeerAgent(service.getProviderId(), 
								myAcc.getAccessory(), service.getContainerId(), 
								service.getFriendlyName(),service.getAspVersion()));		
						String foundProfile = service.getServiceProfileId();
						// Opposite to getListOfPeerAgents: a found consumer gives "_1", matching a
						// provider's search, and a found provider gives "_0", matching a
						// consumer's search.
						if(service.getRole() == SAServiceDescription.SAROLE_CONSUMER) {
							foundProfile += "_1";
						}	
						else {
							foundProfile += "_0";
						}
						
						// Stays -1 for any code other than ON_PEER_INSTALLED (found) or
						// ON_PEER_UNINSTALLED (lost), and is still passed to the callback.
						int status = -1;
						switch (resultCode) {
							case AccessoryServiceConnectionProxy.ON_PEER_INSTALLED:
								status = 1;
								Log.i(TAG,"Peer found during Incr Update with profile ID  : "+ service.getServiceProfileId());
								break;
							case AccessoryServiceConnectionProxy.ON_PEER_UNINSTALLED:
								status = 2;
								Log.i(TAG,"Peer Lost during Incr Update with profile ID  : "+ service.getServiceProfileId());
								break;
						}
						// Events for a profile nobody searched for are dropped.
						PeerRequestCallback receiver = mCallbackMap.get(foundProfile);
						if(receiver!=null) {
							receiver.onPeerStatusChanged(status,uAgentList);
						}
						}
					}
				}
		  }
	}
	
	/**
	 * Maps the framework's certificate type into the callback's cert type code and always reports
	 * error 0 together with the peer's key bytes.
	 */
	static class PeerAuthenticationReceiver extends ResultReceiver {
		private final SAPeerAgent mRequestedAgent;
		private final PeerAuthenticationCallback mPeerAuthenticationCallback;


		public PeerAuthenticationReceiver(Handler handler,SAPeerAgent uPeerAgent,PeerAuthenticationCallback  uCallback ) {
			super(handler);
			mRequestedAgent = uPeerAgent;
			mPeerAuthenticationCallback = uCallback;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			byte [] key = resultData.getByteArray("PEER_AGENT_KEY");
			int certType = resultData.getInt("CERT_TYPE");
			int certTypeValue = 0;
			// Type 0 and any unknown type both give 1547; only type 1 gives 1548.
			switch(certType) {
				case 0:
					certTypeValue = 1547;
					break;
				case 1:
					certTypeValue = 1548;
					break;
				default:
					certTypeValue = 1547;
					
			}
			mPeerAuthenticationCallback.onPeerAuthenticationComplete(mRequestedAgent, certTypeValue, key, 0);
		}
	}
	
	/**
	 * Turns a capability exchange result into the onPeersFound answer for one getListOfPeerAgents
	 * call, matching advertised services against the desired one.
	 */
	class CapexReceiver extends ResultReceiver {
		private final SAServiceDescription mDesiredService;
		private final PeerRequestCallback mPeerRequestCallback;

		public CapexReceiver(Handler handler, SAServiceDescription desiredService,PeerRequestCallback callback) {
			super(handler);
			mDesiredService = desiredService;
			mPeerRequestCallback = callback;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultBundle) {
			switch(resultCode) {
				case AccessoryServiceConnectionProxy.ONQUERYCOMPLETE:
					synchronized (this) {
						int numSupportedAcc;
						List<SAPeerAgent> uAgentList = new ArrayList<SAPeerAgent>();
						numSupportedAcc = resultBundle.getInt("Size");
						// A "Size" of 0 reports FINDPEER_DEVICE_NOT_CONNECTED (1793) without
						// querying devices.
						if(numSupportedAcc == 0) {
							mPeerRequestCallback.onPeersFound(FINDPEER_DEVICE_NOT_CONNECTED, uAgentList);
						}
						else {
							List<SAAccessory> supportedAccessories = null;
							if(m_OnlyInstance.mSdkConfig.getFrameworkVersion() < SASdkConfig.ACCESSORY_FRAMEWORK_VERSION_2) {
								supportedAccessories = getListOfSupportedDevices();
							}
							else {
								supportedAccessories = new ArrayList<SAAccessory>();
								List<SAAccessoryV2> accessoriesV2 = getListOfSupportedDevicesV2();
								if(null != accessoriesV2 && !accessoriesV2.isEmpty()) {
									for(SAAccessoryV2 accessoryV2 : accessoriesV2)
										supportedAccessories.add(accessoryV2.getAccessory());
								}
							}
							if(supportedAccessories == null || supportedAccessories.isEmpty()) {
								mPeerRequestCallback.onPeersFound(FINDPEER_DEVICE_NOT_CONNECTED, uAgentList);
							}
							else {
								for(SAAccessory accessory: supportedAccessories) {
									for(SAServiceDescription serviceAdvertised: accessory.getService()) {
											Log.d(TAG,"Advertised: " + serviceAdvertised.getTransportId() + serviceAdvertised.getServiceProfileId()
													 + " desired: " + mDesiredService.getTransportId() + mDesiredService.getServiceProfileId());
											// Transport matches when the masks share a bit or the
											// advertised transport is SCS alone. Example:
											// advertised BT (2) against desired BT|BLE (6) gives 2
											// & 6 = 2, a match; advertised WIFI (1) against 6
											// gives 0, no match unless it were SCS.
											if( 0 != (serviceAdvertised.getTransportId() & mDesiredService.getTransportId()) || 
													(serviceAdvertised.getTransportId() == TRANSPORT_SCS)) {
												// Only the advertised profile id is trimmed before
												// the case-insensitive compare.
												if(serviceAdvertised.getServiceProfileId().trim().equalsIgnoreCase(mDesiredService.getServiceProfileId())) {
													// A peer must take the other role, so a consumer
													// only finds providers and the reverse.
													if(serviceAdvertised.getRole() != mDesiredService.getRole()) {
													Log.v(TAG,"Matched a service:" + serviceAdvertised.getFriendlyName() +
															"in Attached Device:" + accessory.getName());
													uAgentList.add(SAPeerAgentAccessor.getDefault().makePeerAgent(serviceAdvertised.getProviderId(), accessory, 
															serviceAdvertised.getContainerId(), serviceAdvertised.getFriendlyName(),serviceAdvertised.getAspVersion()));
													}
												}
											}
									}
								} // Accessory for-loop ends here

								// Devices were present but none offered the service, so
								// FINDPEER_SERVICE_NOT_FOUND (1794); otherwise 0 with the matched
								// peers.
								if(uAgentList.size() == 0) {//didn't find any matches anywhere
									mPeerRequestCallback.onPeersFound(FINDPEER_SERVICE_NOT_FOUND , uAgentList);
								}
								else {
									mPeerRequestCallback.onPeersFound(0, uAgentList);
								}
							}
						}
						}
					break;
				default:
						Log.i(TAG,"Unknown result code");
			}
		}
	}
}
