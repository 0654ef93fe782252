/*
 * Parses the params of an accept-or-reject answer; id and accept are required, and getInt and
 * getBoolean throw JSONException when either is absent.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of op code 2: the answer of the app to a file request.
 */
public class ReceiveFileJson {
    private int id;
    private boolean accept;
    private String path;

    public int getId() {
        return id;
    }

    public boolean isAccept() {
        return accept;
    }

    public String getPath() {
        return path;
    }

    public void fromJSON(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        this.id = jsonObject.getInt("id");
        this.accept = jsonObject.getBoolean("accept");
        // The path is optional: optString gives an empty string for a missing key, so an answer
        // without a path still parses.
        this.path = jsonObject.optString("path");
    }
}
