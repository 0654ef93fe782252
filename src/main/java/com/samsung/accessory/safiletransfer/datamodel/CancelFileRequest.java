/*
 * Reads the transaction id of a cancel command from its params JSON; fromJSON must run first,
 * since getTransactionId otherwise returns 0.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of op code 3: the transfer to cancel.
 */
public class CancelFileRequest {
    private int transactionId;

    public int getTransactionId() {
        return transactionId;
    }

    public void fromJSON(String json) throws JSONException {
        this.transactionId = new JSONObject(json).getInt("transactionId");
    }
}
