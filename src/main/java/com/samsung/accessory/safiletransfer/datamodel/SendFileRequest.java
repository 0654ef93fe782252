/*
 * Parses the params of a send command into source and destination paths and the target peer,
 * container and accessory ids; fromJSON fills every field in one call, and the getters read them
 * afterwards.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of op code 1: the file to send and the remote agent it goes to.
 */
public class SendFileRequest {
    private String srcFilePath;
    private String destFilePath;
    private String peerId;
    private String containerId;
    private long accessoryId;

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public String getDestFilePath() {
        return destFilePath;
    }

    public String getPeerID() {
        return peerId;
    }

    public String getContainerID() {
        return containerId;
    }

    public long getAccessoryID() {
        return accessoryId;
    }

    public void fromJSON(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // srcFilePath, peerId and accessoryId are required and throw JSONException when absent,
        // while destFilePath and containerId fall back to an empty string; fields assigned before
        // a throw keep their new values.
        this.srcFilePath = jsonObject.getString("srcFilePath");
        this.destFilePath = jsonObject.optString("destFilePath");
        this.peerId = jsonObject.getString("peerId");
        this.containerId = jsonObject.optString("containerId");
        this.accessoryId = jsonObject.getLong("accessoryId");
    }
}
