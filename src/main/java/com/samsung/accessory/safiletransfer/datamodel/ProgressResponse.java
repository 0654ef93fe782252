/*
 * Holds a single progress count with a message id and converts both to and from a JSON object
 * keyed msgId and progress.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rx - Receive Progress
 */
public class ProgressResponse {
    private long mProgress = 0;
    private String msgId = null;

    public ProgressResponse() {

    }

    /**
     * Sets the fixed receive-progress id; the no-argument constructor instead leaves msgId null
     * and progress 0 until fromJson fills them.
     */
    public ProgressResponse(long aProgress) {
        this.msgId = "filetransfer-receive-progress";
        mProgress = aProgress;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getProgress() {
        return mProgress;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("msgId", this.msgId);
        jsonMessage.put("progress", this.mProgress);
        return jsonMessage;
    }

    public void fromJson(JSONObject jsonObject) throws JSONException {
        this.msgId = jsonObject.getString("msgId");
        this.mProgress = jsonObject.getLong("progress");
    }
}
