/*
 * Holds a control message as a msgId and file name pair: either built with the two-argument
 * constructor and sent through toJson, or filled from a received object by fromJson.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A control request that names only its file (completion and app-alive requests).
 */
public class CtrlRequest {
    private String msgId;
    private String fileName;

    public CtrlRequest() {
    }

    public CtrlRequest(String aMsgId, String aFileName) {
        this.msgId = aMsgId;
        this.fileName = aFileName;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFileName() {
        return fileName;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("msgId", this.msgId);
        jsonMessage.put("fileName", this.fileName);
        return jsonMessage;
    }

    /**
     * Both keys are required, and getString throws JSONException when one is absent; if only
     * fileName is missing, msgId has already been overwritten.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException {
        this.msgId = jsonObject.getString("msgId");
        this.fileName = jsonObject.getString("fileName");
    }

    @Override
    public String toString() {
        return msgId + ":" + fileName;
    }
}
