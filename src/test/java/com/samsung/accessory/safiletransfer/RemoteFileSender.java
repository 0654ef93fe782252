package com.samsung.accessory.safiletransfer;

import com.samsung.accessory.api.AccessoryFrameworkStandIn.RemotePeer;
import com.samsung.accessory.safiletransfer.datamodel.CtrlRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sending side of the file-transfer protocol on an accessory, played through a stand-in peer:
 * commands on channel 100, chunks (header byte 1) on channel 101.
 */
public class RemoteFileSender {

    public final RemotePeer peer;

    public RemoteFileSender(RemotePeer peer) {
        this.peer = peer;
    }

    public void command(JSONObject command) {
        peer.send(100, command.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The next command that reaches the peer, or null after ten seconds. */
    public JSONObject next() throws InterruptedException, JSONException {
        byte[] command = peer.receive(100, 10000);
        return command == null ? null : new JSONObject(new String(command, StandardCharsets.UTF_8));
    }

    /** The next command with that msgId, passing over the others. */
    public JSONObject next(String msgId) throws InterruptedException, JSONException {
        JSONObject command;
        do {
            command = next();
        } while (command != null && !msgId.equals(command.getString("msgId")));
        return command;
    }

    /** Offers a file to the agent registered under targetKey on the phone. */
    public void offer(String fileName, long size, String targetKey) throws JSONException {
        command(new SetupRequest(0, fileName, "/sdcard/" + fileName, "", size, peer.getAccessoryId(), "",
                targetKey).toJson());
    }

    /** Asks the agent whether it is alive; its answer shows that it has taken the connection. */
    public boolean ping() throws InterruptedException, JSONException {
        command(new CtrlRequest(FileTransferUtil.FT_APPALIVE_REQ, "").toJson());
        return next(FileTransferUtil.FT_APPALIVE_RSP) != null;
    }

    public void respond(String msgId, int reason, String fileName) throws JSONException {
        command(new CtrlResponse(msgId, ResultStatus.RESULT_SCCESS, reason, fileName).toJson());
    }

    public void sendChunks(byte[] data, int chunkSize) {
        for (int offset = 0; offset < data.length; offset += chunkSize) {
            int length = Math.min(chunkSize, data.length - offset);
            byte[] chunk = new byte[length + 1];
            chunk[0] = 1;
            System.arraycopy(data, offset, chunk, 1, length);
            peer.send(101, chunk);
        }
    }
}
