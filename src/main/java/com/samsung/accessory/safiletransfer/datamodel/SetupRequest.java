/*
 * Describes one file offered between agents and moves it two ways: toJson and fromJson write and
 * read the setup message exchanged with the peer, while writeToParcel and CREATOR copy the object
 * across Binder. Only the parcel form carries the transaction id. After fromJson the transaction
 * id keeps its old value, 0 for a new object, until setTransactionId assigns one.
 * setDestinationFilePath lets the destination be replaced after the message is parsed.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file offered for transfer. The peer id names the agent the file is meant for; the transaction
 * id is local to each side and is not sent.
 */
public class SetupRequest implements Parcelable {
    /**
     * Not written by toJson nor read by fromJson, so it is never exchanged with the peer; it
     * survives only a parcel round trip.
     */
    private int transactionId;
    private String fileName;
    private String sourceFilePath;
    private String destinationFilePath;
    private long fileSize;
    private long accessoryId;
    private String containerId;
    private String peerId;

    public SetupRequest() {
    }

    public SetupRequest(int aTransactionId, String aFileName, String aSourceFilePath,
            String aDestinationFilePath, long aFileSize, long aAccessoryId, String aContainerId,
            String aPeerId) {
        this.transactionId = aTransactionId;
        this.fileName = aFileName;
        this.sourceFilePath = aSourceFilePath;
        this.destinationFilePath = aDestinationFilePath;
        this.fileSize = aFileSize;
        this.accessoryId = aAccessoryId;
        this.containerId = aContainerId;
        this.peerId = aPeerId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int aTransactionId) {
        this.transactionId = aTransactionId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public String getDestinationFilePath() {
        return destinationFilePath;
    }

    public void setDestinationFilePath(String aDestinationFilePath) {
        this.destinationFilePath = aDestinationFilePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getAccessoryId() {
        return accessoryId;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getPeerId() {
        return peerId;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonMessage = new JSONObject();
        // The message type is fixed here, and fromJson never reads msgId back, so the caller has
        // to know the message type before it calls fromJson.
        jsonMessage.put("msgId", "filetransfer-setup-req");
        jsonMessage.put("fileName", this.fileName);
        jsonMessage.put("sourceFilePath", this.sourceFilePath);
        jsonMessage.put("destinationFilePath", this.destinationFilePath);
        // fileSize and accessoryId go in as longs and are read back with getLong and optLong, so
        // sizes above the int range keep their value.
        jsonMessage.put("fileSize", this.fileSize);
        jsonMessage.put("accessoryId", this.accessoryId);
        jsonMessage.put("containerId", this.containerId);
        jsonMessage.put("peerId", this.peerId);
        return jsonMessage;
    }

    public void fromJson(JSONObject jsonObject) throws JSONException {
        // fileName, fileSize and peerId are required and throw JSONException when missing. The two
        // paths and containerId fall back to an empty string, and accessoryId falls back to 0, so
        // a sender may leave them out.
        this.fileName = jsonObject.getString("fileName");
        this.sourceFilePath = jsonObject.optString("sourceFilePath");
        this.destinationFilePath = jsonObject.optString("destinationFilePath");
        this.fileSize = jsonObject.getLong("fileSize");
        this.accessoryId = jsonObject.optLong("accessoryId");
        this.containerId = jsonObject.optString("containerId");
        this.peerId = jsonObject.getString("peerId");
    }

    @Override
    public int describeContents() {
        // The parcel holds only primitives and strings, with no file descriptors, so no content
        // flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in CREATOR.
        dest.writeInt(transactionId);
        dest.writeString(fileName);
        dest.writeString(sourceFilePath);
        dest.writeString(destinationFilePath);
        dest.writeLong(fileSize);
        dest.writeLong(accessoryId);
        dest.writeString(containerId);
        dest.writeString(peerId);
    }

    public static final Creator<SetupRequest> CREATOR = new Creator<SetupRequest>() {
        @Override
        public SetupRequest createFromParcel(Parcel source) {
            // Java evaluates these arguments left to right, so the reads happen in the order
            // writeToParcel wrote them: int, three strings, two longs, two strings. That order
            // lines up with the constructor's parameters. Adding a field means changing the write,
            // this read and the constructor together.
            return new SetupRequest(source.readInt(), source.readString(), source.readString(),
                    source.readString(), source.readLong(), source.readLong(), source.readString(),
                    source.readString());
        }

        @Override
        public SetupRequest[] newArray(int size) {
            return new SetupRequest[size];
        }
    };

    @Override
    public String toString() {
        // Gives the transaction id, name, size and destination only; the source path and the peer,
        // container and accessory ids are left out.
        return "SetupRequest[" + transactionId + "] " + fileName + " (" + fileSize + " bytes) to "
                + destinationFilePath;
    }
}
