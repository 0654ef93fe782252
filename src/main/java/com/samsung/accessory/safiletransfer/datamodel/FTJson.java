package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command of a client app: {"opCode": n, "params": {...}}. Op codes: 1 send a file, 2 accept or
 * reject a received file, 3 cancel a transfer.
 */
public class FTJson {
    private int opCode;
    private JSONObject params = new JSONObject();

    public int getOpCode() {
        return opCode;
    }

    public JSONObject getParams() {
        return params;
    }

    public void fromJSON(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        this.opCode = jsonObject.getInt("opCode");
        this.params = jsonObject.getJSONObject("params");
    }
}
