/*
 * Bridges SAPeerAgentAccessor to SAPeerAgent: SAPeerAgent's static initializer installs an
 * instance as SAPeerAgentAccessor.DEFAULT, and each override forwards to a package-private
 * constructor or getter of SAPeerAgent.
 */
package com.samsung.android.sdk.accessory;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAPeerAgentAccessor;

class SAPeerAgentAccessorImpl extends SAPeerAgentAccessor {

    SAPeerAgentAccessorImpl() {
    }

    @Override
    protected SAPeerAgent makePeerAgent(String peerId, SAAccessory acc, String containerId, String aleName,
            String profileVersion) {
        // Uses the five-argument constructor, which also wraps acc in an SAPeerAccessory and reads
        // its accessory id.
        return new SAPeerAgent(peerId, acc, containerId, aleName, profileVersion);
    }

    @Override
    protected String getPeerId(SAPeerAgent peerAgent) {
        return peerAgent.getPeerId();
    }

    @Override
    protected long getAccessoryId(SAPeerAgent peerAgent) {
        return peerAgent.getAccessoryId();
    }

    @Override
    protected String getContainerId(SAPeerAgent peerAgent) {
        return peerAgent.getContainerId();
    }
}
