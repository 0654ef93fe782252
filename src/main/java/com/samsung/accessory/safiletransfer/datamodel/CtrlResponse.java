/*
 * Carries the reply to a control message: the id of the message it answers, a ResultStatus
 * outcome, a reason code and a file name. It converts to and from a JSON object and an Android
 * Parcel, and in both forms the result travels as its enum ordinal and comes back through
 * ResultStatus.fromInt.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CtrlResponse implements Parcelable {
    private String msgId;
    private ResultStatus result;
    private int reason;
    private String fileName;

    /**
     * Leaves every field unset, including a null result, for filling by fromJson.
     */
    public CtrlResponse() {

    }

    public CtrlResponse(String aMsgId, ResultStatus aResult, int aReason, String aFileName) {
        this.msgId = aMsgId;
        this.result = aResult;
        this.reason = aReason;
        this.fileName = aFileName;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public ResultStatus getResult() {
        return result;
    }

    public int getReason() {
        return reason;
    }

    public String getFileName() {
        return fileName;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("msgId", this.msgId);
        // result must be non-null here since ordinal() is called on it; the number sent follows
        // the declaration order of the ResultStatus constants, so reordering them changes what
        // goes on the wire.
        jsonMessage.put("result", this.result.ordinal());
        jsonMessage.put("reason", this.reason);
        jsonMessage.put("fileName", this.fileName);
        return jsonMessage;
    }

    public void fromJson(JSONObject jsonObject) throws JSONException {
        this.msgId = jsonObject.getString("msgId");
        this.result = ResultStatus.fromInt(jsonObject.getInt("result"));
        this.reason = jsonObject.getInt("reason");
        this.fileName = jsonObject.getString("fileName");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads these four values in this exact order; any change here must be
        // matched there, or later fields read the wrong data.
        dest.writeString(msgId);
        dest.writeInt(result.ordinal());
        dest.writeInt(reason);
        dest.writeString(fileName);
    }


    public static final Creator<CtrlResponse> CREATOR = new Creator<CtrlResponse>() {
        @Override
        public CtrlResponse createFromParcel(Parcel source) {
            String aMsgId = source.readString();
            ResultStatus aResult = ResultStatus.fromInt(source.readInt());
            int aReason = source.readInt();
            String aFileName = source.readString();
            return new CtrlResponse(aMsgId, aResult, aReason, aFileName);
        }

        @Override
        public CtrlResponse[] newArray(int size) {
            return new CtrlResponse[size];
        }
    };
}
