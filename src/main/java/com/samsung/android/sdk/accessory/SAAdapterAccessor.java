/*
 * Declares the operations this package needs from SAAdapter as abstract methods, each taking the
 * adapter instance explicitly, and exposes one implementation through DEFAULT. getDefault returns
 * DEFAULT if it is already set. Otherwise it forces SAAdapter's class initialization, which is
 * expected to assign DEFAULT, and returns whatever is there afterwards.
 */
package com.samsung.android.sdk.accessory;

import android.os.ResultReceiver;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SASdkConfig;
import com.samsung.accessory.api.SAServiceDescription;

import java.util.List;

public abstract class SAAdapterAccessor {

  /**
   * Public and mutable: whichever assignment happens last wins, and getDefault returns it without
   * further checks.
   */
  public static SAAdapterAccessor DEFAULT = null;

  public static SAAdapterAccessor getDefault() {
    if (DEFAULT != null) {
      return DEFAULT;
    }

    Class<SAAdapter> c = com.samsung.accessory.api.SAAdapter.class;
    boolean initialized = true;

    // Passing true to forName runs SAAdapter's static initializers if they have not run yet. With
    // assertions disabled, a missing class or an unset field makes getDefault return null instead
    // of failing.
    try {
        Class.forName(c.getName(), initialized, c.getClassLoader());
    } catch (ClassNotFoundException exception) {
        assert false : exception;
    }

    // Initializing SAAdapter is expected to set DEFAULT.
    assert DEFAULT != null: "The DEFAULT field must be initialized";
    return DEFAULT;
  }

  /**
   * Obtaining the adapter for an agent may throw SAException; releaseDefaultAdapter is the
   * matching release for that agent.
   */
  protected abstract SAAdapter getDefaultAdapter(SAAgent agent) throws SAException;

  protected abstract void releaseDefaultAdapter(SAAgent agent);

  protected abstract String register(SAAdapter instance, SAServiceDescription saSessionDescription);

  protected abstract boolean makeServiceConnectionAtomic(SAAdapter instance, SAAccessory accessory, String serviceUid, String serviceId,
          List<String> dataChannelIds, List<ResultReceiver> channelResponses, ResultReceiver serviceResponse,
          SAAdapter.ConnectionRequestCallback sessionCallback);

  protected abstract String serviceConnectionAcceptAtomic(SAAdapter instance, SAPeerAgent socket, String serviceUid, String serviceId, boolean accept,
          List<String> chanDataUuids, List<ResultReceiver> chanDataRs, ResultReceiver serviceRs);

  protected abstract String getPackageName(SAAdapter instance, String agentName);

  protected abstract SASdkConfig getSdkConfiguration(SAAdapter instance);

  protected abstract void cleanUponAppCrash();

  protected abstract void requestPeerAuthentication(SAAdapter instance, SAPeerAgent reqPeerAgent, String stubSessionUId,
                String stubPeerAgentId, SAAdapter.PeerAuthenticationCallback authCb);

  protected abstract int getLastErrorCode(SAAdapter instance);

  protected abstract void getListOfPeerAgents(SAAdapter instance, SAServiceDescription serviceDescription,  long timeout, SAAdapter.PeerRequestCallback reqStatus);

  protected abstract List<SAAccessory> getAttachedDeviceList(SAAdapter instance, int type);

  protected abstract List<SAServiceDescription> getServicesRegistered(SAAdapter instance, int type);
}
