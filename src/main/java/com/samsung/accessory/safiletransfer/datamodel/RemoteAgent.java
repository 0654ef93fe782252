/*
 * Holds a remote peer's identity: a peer id, a container id and an accessory id, set once in the
 * constructor and exposed only through getters.
 */
package com.samsung.accessory.safiletransfer.datamodel;

public class RemoteAgent {
    private String mContainerId;
    private String mId;
    private long mAccessoryId;

    public RemoteAgent(String peerId, String containerId, long accessoryId) {
        this.mId = peerId;
        this.mContainerId = containerId;
        this.mAccessoryId = accessoryId;
    }

    public String getPeerId() {
        return mId;
    }

    public String getContainerId() {
        return mContainerId;
    }

    public long getAccessoryId() {
        return mAccessoryId;
    }
}
