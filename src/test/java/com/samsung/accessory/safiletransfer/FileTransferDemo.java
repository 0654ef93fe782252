package com.samsung.accessory.safiletransfer;

import android.content.Intent;
import android.os.Bundle;

import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.host.AccessoryHost;
import com.samsung.accessory.safiletransfer.core.SAFTManager;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): brings the app up on the framework stand-in, under Robolectric, sends the
 * file -Dsrc through SAFTNative op 1 to the app's own receiving side, accepts it into -Ddest
 * through op 2 and prints what happens. Without -Dsrc it sends a file of 300 KiB that it makes.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferDemo {

    @Test
    public void run() throws Exception {
        File source = new File(System.getProperty("src", "target/demo-source.bin")).getAbsoluteFile();
        File destination = new File(System.getProperty("dest", "target/demo-received.bin")).getAbsoluteFile();
        // The source is written only when no -Dsrc is given: 300 * 1024 = 307200 bytes from a
        // Random seeded with 7, so every run sends the same bytes. A file named by -Dsrc is never
        // overwritten.
        if (System.getProperty("src") == null) {
            byte[] made = new byte[300 * 1024];
            new Random(7).nextBytes(made);
            Files.write(source.toPath(), made);
        }

        AccessoryHost host = new AccessoryHost();
        // The id returned here is passed as accessoryId in op 1 below.
        long accessory = host.framework.attachAccessory("Watch", "00:11:22:33:44:55", SAAdapter.TRANSPORT_BT);
        print("accessory " + accessory + " attached");
        // The framework tells the newly installed app to register its services.
        host.registerAfterInstall();
        // The consumer's registered key becomes the peerId of op 1, so the app sends to its own
        // FTConsumerImpl. That agent then raises the file request that op 2 answers.
        String consumerKey = host.keyOf(FTConsumerImpl.class);
        print("FTConsumerImpl registered with key " + consumerKey + ", FTProviderImpl with key "
                + host.keyOf(FTProviderImpl.class));

        ClientApp app = new ClientApp(host);
        Bundle sent = app.command(1, new JSONObject().put("srcFilePath", source.getPath())
                .put("destFilePath", destination.getPath()).put("peerId", consumerKey)
                .put("containerId", host.app.getPackageName()).put("accessoryId", accessory));
        // A Bundle without a transaction id means op 1 refused the send. Its reason is turned into
        // text by wrapping it in a CtrlResponse shaped as a failed send, and the host is closed
        // before returning.
        if (!sent.containsKey(SAFTManager.EXTRA_TRANSACTION_ID)) {
            int reason = sent.getInt(SAFTManager.EXTRA_REASON);
            print("op 1 refused " + source + ": error " + reason + ", " + FileTransferUtil.getErrorMessage(
                    new CtrlResponse(FileTransferUtil.FT_SEND_ERROR, ResultStatus.RESULT_FAILURE, reason, source.getName())));
            host.close();
            return;
        }
        int sending = sent.getInt(SAFTManager.EXTRA_TRANSACTION_ID);
        // Each transaction id is given to app.listen before that transaction's events are awaited.
        // app.end and the loops at the end read what was collected under these ids.
        app.listen(sending);
        print("op 1 sends " + source + " (" + source.length() + " bytes): transaction " + sending);

        host.waitFor("the file request", () -> !app.fileRequests.isEmpty());
        // Only one transfer runs here, so the first file request is taken as the one this send
        // produced.
        Intent request = app.fileRequests.get(0);
        // Gives -1 if the request carries no id.
        int receiving = request.getIntExtra(SAFTManager.EXTRA_TRANSACTION_ID, -1);
        print("file request: transaction " + receiving + ", " + request.getStringExtra(SAFTManager.EXTRA_FILE_NAME)
                + ", " + request.getLongExtra(SAFTManager.EXTRA_FILE_SIZE, 0) + " bytes");
        app.listen(receiving);
        // The destination was made absolute above, so getParentFile is not null here. The folders
        // are created before accepting so that the receiver can write to the path.
        destination.getParentFile().mkdirs();
        print("op 2 accepts it into " + destination + ": receiveStatus "
                + app.answer(receiving, true, destination.getPath()));

        // app.end is non-null for a transaction once it has ended, either complete or in error.
        // The run waits until both the sender's and the receiver's transactions have ended.
        host.waitFor("the end of both transactions", () -> app.end(sending) != null && app.end(receiving) != null);
        for (Bundle event : app.events) {
            int transId = event.getInt(SAFTManager.EXTRA_TRANSACTION_ID);
            // Events are labelled by transaction id alone: anything not from the sending
            // transaction is printed as receiver.
            print((transId == sending ? "sender   " : "receiver ") + describe(event));
        }
        for (Bundle event : app.events) {
            // Only the receiver's complete event is used. The comparison reads the path that this
            // event reports, not the destination that was asked for.
            if (event.getInt("code") == SAFTManager.CALLBACK_COMPLETE
                    && event.getInt(SAFTManager.EXTRA_TRANSACTION_ID) == receiving) {
                File written = new File(event.getString(SAFTManager.EXTRA_FILE_PATH));
                // Both files are read whole into memory for the comparison.
                boolean same = Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(written.toPath()));
                print("written to " + written + ": " + (same ? "identical to " : "DIFFERENT from ") + source);
            }
        }
        host.close();
    }

    private static String describe(Bundle event) {
        // Any code other than progress or complete is described as an error, using its reason and
        // message extras.
        switch (event.getInt("code")) {
            case SAFTManager.CALLBACK_PROGRESS:
                return "progress " + event.getLong(SAFTManager.EXTRA_PROGRESS) + " bytes";
            case SAFTManager.CALLBACK_COMPLETE:
                return "complete: " + event.getString(SAFTManager.EXTRA_FILE_PATH);
            default:
                return "error " + event.getInt(SAFTManager.EXTRA_REASON) + ": "
                        + event.getString(SAFTManager.EXTRA_ERROR_MESSAGE);
        }
    }

    private static void print(String line) {
        System.out.println("[demo] " + line);
    }
}
