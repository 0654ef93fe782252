package com.samsung.accessory.safiletransfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.accessory.api.AccessoryFrameworkStandIn.RemotePeer;
import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.host.AccessoryHost;
import com.samsung.accessory.safiletransfer.core.SAFTManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): brings the app up on the framework stand-in, under Robolectric, and
 * prints what happens while a remote agent on an accessory sends it a file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferDemo {

    @Test
    public void run() throws Exception {
        AccessoryHost host = new AccessoryHost();
        long accessory = host.framework.attachAccessory("Watch", "00:11:22:33:44:55", SAAdapter.TRANSPORT_BT);
        RemotePeer peer = host.framework.addRemotePeer(accessory, "/system/filetransfer",
                SAServiceDescription.SAROLE_PROVIDER, 100, 101);
        RemoteFileSender sender = new RemoteFileSender(peer);

        // The framework tells the newly installed app to register its services.
        host.app.sendBroadcast(new Intent(SAAdapter.ACTION_REGISTER_AFTER_INSTALL).setPackage(host.app.getPackageName()));
        final String[] key = new String[1];
        host.waitFor("registration", () -> (key[0] = keyOf(host, FTConsumerImpl.class)) != null);
        print("FTConsumerImpl registered with key " + key[0]);

        ClientApp app = new ClientApp(host);
        peer.requestConnection(key[0]);
        host.waitFor("the connection", peer::isConnected);
        print("remote agent " + peer.getKey() + " connected to FTConsumerImpl");

        byte[] data = new byte[200 * 1024];
        new Random(7).nextBytes(data);
        sender.offer("demo.bin", data.length, key[0]);
        host.waitFor("the file request", () -> !app.fileRequests.isEmpty());
        Intent request = app.fileRequests.get(0);
        int transId = request.getIntExtra(SAFTManager.EXTRA_TRANSACTION_ID, -1);
        print("file request: transaction " + transId + ", " + request.getStringExtra(SAFTManager.EXTRA_FILE_NAME)
                + ", " + request.getLongExtra(SAFTManager.EXTRA_FILE_SIZE, 0) + " bytes");

        File target = new File(host.app.getFilesDir(), "received/demo.bin");
        target.getParentFile().mkdirs();
        app.listen(transId);
        print("accept through SAFTNative op 2: receiveStatus " + app.answer(transId, true, target.getPath()));
        print("setup response: " + sender.next(FileTransferUtil.FT_SETUP_RSP));

        sender.sendChunks(data, 16 * 1024);
        JSONObject command;
        while ((command = sender.next()) != null) {
            if (FileTransferUtil.FT_COMPLETE_REQ.equals(command.getString("msgId"))) {
                sender.respond(FileTransferUtil.FT_COMPLETE_RSP, 0, "demo.bin");
                break;
            }
        }
        host.waitFor("completion", () -> app.last(SAFTManager.CALLBACK_COMPLETE) != null);
        for (Bundle event : app.events) {
            print("callback " + event.getInt("code") + ": " + describe(event));
        }
        String path = app.last(SAFTManager.CALLBACK_COMPLETE).getString(SAFTManager.EXTRA_FILE_PATH);
        boolean same = Arrays.equals(data, Files.readAllBytes(new File(path).toPath()));
        print("written to " + path + ": " + (same ? "identical to what the remote agent sent" : "DIFFERENT"));
        host.close();
    }

    static String keyOf(AccessoryHost host, Class<?> agent) {
        Map<String, ?> keys = host.app.getSharedPreferences("AccessoryPreferences", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (agent.getName().equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static String describe(Bundle event) {
        StringBuilder text = new StringBuilder();
        for (String name : event.keySet()) {
            text.append(name).append('=').append(event.get(name)).append(' ');
        }
        return text.toString().trim();
    }

    private static void print(String line) {
        System.out.println("[demo] " + line);
    }
}
