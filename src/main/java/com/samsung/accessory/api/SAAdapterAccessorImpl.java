/*
 * Gives the SDK package access to package-private SAAdapter operations. Each override passes its
 * arguments unchanged to the matching SAAdapter method and returns that method's result. Most
 * calls act on the adapter passed in. getDefaultAdapter goes through SAAdapter's static
 * getDefaultAdapter, and cleanUponAppCrash and releaseDefaultAdapter act on SAAdapter's static
 * default instance.
 */
package com.samsung.accessory.api;

import android.os.ResultReceiver;

import com.samsung.android.sdk.accessory.SAAdapterAccessor;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAException;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.List;

class SAAdapterAccessorImpl extends SAAdapterAccessor {

	@Override
	protected int getLastErrorCode(SAAdapter connection) {
		return connection.getLastErrorCode();
	}

	@Override
	protected void getListOfPeerAgents(SAAdapter connection,
	        SAServiceDescription key, long rid,
	        SAAdapter.PeerRequestCallback callBack) {
		connection.getListOfPeerAgents(key, rid, callBack);
	}

	@Override
	protected List<SAServiceDescription> getServicesRegistered(SAAdapter connection, int type) {
		return connection.getServicesRegistered(type);
	}

	@Override
	protected String register(SAAdapter connection, SAServiceDescription providerServiceDescription) {
		return connection.register(providerServiceDescription);
	}

	@Override
	protected String serviceConnectionAcceptAtomic(SAAdapter connection, SAPeerAgent peerAgentObj,
			String localRegisteredKey, String serviceId, boolean connectionAccepted,
			List<String> channelResultReceiver,
			List<ResultReceiver> channelResultReceiverList,
			ResultReceiver resultReceiver) {
		// The two lists and the result receiver are passed through as given, and the adapter's
		// returned string is returned unchanged.
		return connection.serviceConnectionAcceptAtomic(peerAgentObj, localRegisteredKey,
				serviceId, connectionAccepted, channelResultReceiver,
				channelResultReceiverList, resultReceiver);
	}

	@Override
	protected synchronized SAAdapter getDefaultAdapter(SAAgent agent) throws SAException {
		return SAAdapter.getDefaultAdapter(agent);
	}

	@Override
	protected String getPackageName(SAAdapter connection, String providerRid) {
		return connection.getPackageName(providerRid);
	}

	@Override
	protected List<SAAccessory> getAttachedDeviceList(SAAdapter connection, int type) {
		return connection.getAttachedDeviceList(type);
	}

	@Override
	protected void cleanUponAppCrash() {
		// When no default instance exists this does nothing, so it can be called before any
		// adapter has been set up.
		SAAdapter connection = SAAdapter.getDefaultInstance();
		if(connection != null) {
			connection.cleanUponAppCrash();
		}
	}

	@Override
	protected boolean makeServiceConnectionAtomic(SAAdapter connection, SAAccessory svcDevice,
	        String consumerId, String serviceKey,
	        List<String> channelId, List<ResultReceiver> connectionResultReceiverlist,
	        ResultReceiver resultReceiver, SAAdapter.ConnectionRequestCallback callBack) {
		// The adapter is both the receiver and the first argument, as the called method's
		// parameter list requires.
		return connection.makeServiceConnectionAtomic(connection, svcDevice, consumerId,
				serviceKey, channelId, connectionResultReceiverlist,
				resultReceiver, callBack);
	}

	@Override
	protected void releaseDefaultAdapter(SAAgent agent) {
		// When no default instance exists, the agent is not released and no error is raised.
		SAAdapter connection = SAAdapter.getDefaultInstance();
		if(connection != null) {
			connection.releaseDefaultAdapter(agent);
		}
	}

	@Override
	protected void requestPeerAuthentication(SAAdapter connection, SAPeerAgent svcDevice,
	        String consumerId, String serviceKey, SAAdapter.PeerAuthenticationCallback callBack) {
		connection.requestPeerAuthentication(svcDevice, consumerId, serviceKey, callBack);
	}

	@Override
	protected SASdkConfig getSdkConfiguration(SAAdapter connection) {
		return connection.getSdkConfiguration();
	}
}
