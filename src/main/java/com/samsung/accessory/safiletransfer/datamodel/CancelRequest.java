/*
 * Models the cancel message of a file transfer: a reason code and a file name, carried either as a
 * JSON object under the keys msgId, reason and fileName or as an Android Parcel. toJson and
 * fromJson mirror each other key for key, while the Parcel form holds only reason and fileName.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelRequest implements Parcelable {
    private int reason;
    private String fileName;
    private String msgId;

    public CancelRequest() {
    }

    /**
     * Fixes msgId to the cancel identifier, so every request built here carries it, including one
     * rebuilt from a Parcel.
     */
    public CancelRequest(final int aReason, final String aFileName) {
        this.msgId = "filetransfer-cancel-req";
        this.reason = aReason;
        this.fileName = aFileName;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getReason() {
        return reason;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("msgId", this.msgId);
        jsonMessage.put("reason", this.reason);
        jsonMessage.put("fileName", this.fileName);
        return jsonMessage;
    }

    /**
     * Overwrites the fields one after another; if getString or getInt throws JSONException for a
     * missing key, the fields read before it have already changed.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException {
        this.msgId = jsonObject.getString("msgId");
        this.reason = jsonObject.getInt("reason");
        this.fileName = jsonObject.getString("fileName");
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // msgId is not written, because createFromParcel restores it through the two-argument
        // constructor; reads there must keep this order, int first and then string.
        dest.writeInt(reason);
        dest.writeString(fileName);
    }

    public static final Creator<CancelRequest> CREATOR = new Creator<CancelRequest>() {
        @Override
        public CancelRequest createFromParcel(Parcel source) {

            int reason = source.readInt();
            String fileName = source.readString();
            return new CancelRequest(reason, fileName);
        }

        @Override
        public CancelRequest[] newArray(int size) {
            return new CancelRequest[size];
        }
    };


}
