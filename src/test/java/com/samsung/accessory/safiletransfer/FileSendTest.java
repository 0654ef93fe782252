/*
 * Tests the sending agent in two ways. Through ClientApp, op 1 starts a send that the app's own
 * receiving agent on the same host answers, so the events of both transactions land in one list.
 * Through startSenderOnly, FTProviderImpl is used directly and failure reasons are collected from
 * its callback, while a remote peer plays the receiver. setUp only writes a 300 KiB random source
 * file, and each test attaches the accessory itself, because some check the cases of no accessory
 * or no framework. Outcomes are read from events, reasons and the provider's log lines, each
 * polled with host.waitFor.
 */
package com.samsung.accessory.safiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.samsung.accessory.api.AccessoryFrameworkStandIn;
import com.samsung.accessory.api.AccessoryFrameworkStandIn.RemotePeer;
import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.host.AccessoryHost;
import com.samsung.accessory.safiletransfer.core.SAFTManager;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * FTProviderImpl sending files through SAFTNative op 1, to the app's own FTConsumerImpl on the
 * stand-in's accessory or to remote agents.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSendTest {

    private AccessoryHost host;
    private ClientApp app;
    /**
     * The accessory id put into every request; a test can change it to an id that is not attached.
     */
    private long accessory;
    private File source;
    /**
     * Set by sendToOwnReceiver to the sending transaction's id, so tests can check both ends.
     */
    private int sending;

    @Before
    public void setUp() throws Exception {
        host = new AccessoryHost();
        source = new File(host.app.getFilesDir(), "out/photo.jpg");
        source.getParentFile().mkdirs();
        byte[] data = new byte[300 * 1024];
        // The fixed seed gives the same 307200 bytes on every run.
        new Random(3).nextBytes(data);
        Files.write(source.toPath(), data);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Both agents registered, as after installation, on one attached accessory. */
    private void startApp() throws Exception {
        accessory = host.framework.attachAccessory("Watch", "00:11:22:33:44:55", SAAdapter.TRANSPORT_BT);
        host.registerAfterInstall();
        app = new ClientApp(host);
    }

    /**
     * Only the sending agent, driven directly (no SAFTManager, which would bring up the receiving
     * agent too); the reasons of its failures are collected.
     */
    private FTProviderImpl startSenderOnly(final List<Integer> reasons) {
        FTProviderImpl provider = host.service(FTProviderImpl.class);
        // The host knows the provider's key only once its registration has finished, so the wait
        // comes before any send.
        host.waitFor("registration", () -> host.keyOf(FTProviderImpl.class) != null);
        provider.registerFileEventCallback(new FileEventCallback() {
            @Override
            public void onError(int transactionId, CtrlResponse response) {
                reasons.add(response.getReason());
            }

            @Override
            public void onProgressChanged(int transactionId, long progress) {
            }

            @Override
            public void onTransferComplete(SetupRequest request) {
            }
        });
        return provider;
    }

    private SetupRequest request(String peerId) {
        // Each request gets a new transaction id; only peerId varies between calls, while the
        // destination and the empty container id stay the same.
        return new SetupRequest(SAFTManager.newTransactionId(), source.getName(), source.getPath(),
                "/sdcard/photo.jpg", source.length(), accessory, "", peerId);
    }

    private int send(File file, String peerId) throws Exception {
        Bundle result = app.command(1, new JSONObject().put("srcFilePath", file.getPath())
                .put("destFilePath", "/sdcard/photo.jpg").put("peerId", peerId)
                .put("containerId", "").put("accessoryId", accessory));
        // The result is -1 when the command was refused, since a refusal carries no transaction
        // id.
        int transId = result.getInt(SAFTManager.EXTRA_TRANSACTION_ID, -1);
        // Listens as soon as the command returns; earlier events have no receiver in ClientApp.
        app.listen(transId);
        return transId;
    }

    /** Sends the file to the app's own receiving agent; returns the receiving transaction. */
    private int sendToOwnReceiver() throws Exception {
        sending = send(source, host.keyOf(FTConsumerImpl.class));
        // Relies on this being the test's first file request, which is read at index 0.
        host.waitFor("the file request", () -> !app.fileRequests.isEmpty());
        int receiving = app.fileRequests.get(0).getIntExtra(SAFTManager.EXTRA_TRANSACTION_ID, -1);
        app.listen(receiving);
        return receiving;
    }

    private Bundle awaitEnd(int transId) {
        host.waitFor("the end of transaction " + transId, () -> app.end(transId) != null);
        return app.end(transId);
    }

    private static boolean logged(String text) {
        // Only log items tagged FileTransferProvider are searched, and a substring match is
        // enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FileTransferProvider")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fileGoesEndToEndWithProgressAndCompletionOnBothSides() throws Exception {
        startApp();
        int receiving = sendToOwnReceiver();
        File target = new File(host.app.getFilesDir(), "in/photo.jpg");
        target.getParentFile().mkdirs();
        assertEquals(0, app.answer(receiving, true, target.getPath()));

        // Both transactions must end in completion, and the written file must match the source
        // byte for byte.
        assertEquals(SAFTManager.CALLBACK_COMPLETE, awaitEnd(sending).getInt("code"));
        assertEquals(SAFTManager.CALLBACK_COMPLETE, awaitEnd(receiving).getInt("code"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
        // For each of the two transactions, the last progress event must report the full 307200
        // bytes.
        for (int transId : new int[] {sending, receiving}) {
            long last = -1;
            for (Bundle event : app.events) {
                if (event.getInt(SAFTManager.EXTRA_TRANSACTION_ID) == transId
                        && event.getInt("code") == SAFTManager.CALLBACK_PROGRESS) {
                    last = event.getLong(SAFTManager.EXTRA_PROGRESS);
                }
            }
            assertEquals(source.length(), last);
        }
    }

    @Test
    public void sendRejectedByTheReceivingAppIsReportedToTheSender() throws Exception {
        startApp();
        int receiving = sendToOwnReceiver();
        // A rejection on the receiving side ends the sending transaction with the same reason and
        // a setup-failed message.
        app.answer(receiving, false, "");
        Bundle error = awaitEnd(sending);
        assertEquals(FileTransferUtil.ERROR_USER_CANCELLED, error.getInt(SAFTManager.EXTRA_REASON));
        assertEquals("Setup Failed User rejected the request", error.getString(SAFTManager.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelFromTheSendingAppReachesBothSides() throws Exception {
        startApp();
        int receiving = sendToOwnReceiver();
        // Only the sending id is cancelled, yet both ends report user-cancelled, and the receiving
        // side does so before its offer was ever answered.
        app.cancel(sending);
        assertEquals(FileTransferUtil.ERROR_USER_CANCELLED, awaitEnd(sending).getInt(SAFTManager.EXTRA_REASON));
        assertEquals(FileTransferUtil.ERROR_USER_CANCELLED, awaitEnd(receiving).getInt(SAFTManager.EXTRA_REASON));
        assertEquals("Transfer Canceled User rejected the request",
                awaitEnd(receiving).getString(SAFTManager.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void missingSourceFileIsRefused() throws Exception {
        startApp();
        Bundle result = app.command(1, new JSONObject().put("srcFilePath", "/no/such/file")
                .put("peerId", "1").put("accessoryId", accessory));
        assertEquals(FileTransferUtil.ERROR_FILE_NOT_FOUND, result.getInt(SAFTManager.EXTRA_REASON));
        // A refused send hands out no transaction id, so there is nothing to listen on.
        assertFalse(result.containsKey(SAFTManager.EXTRA_TRANSACTION_ID));
    }

    @Test
    public void peersAreLookedForOnTheAttachedAccessories() throws Exception {
        List<Integer> reasons = new CopyOnWriteArrayList<Integer>();
        FTProviderImpl provider = startSenderOnly(reasons);
        // With no accessory attached, the peer search ends in FINDPEER_DEVICE_NOT_CONNECTED, which
        // the callback receives as a connection failure.
        provider.sendFile(request("1"));
        host.waitFor("no accessory", () -> reasons.size() == 1);
        assertEquals(FileTransferUtil.ERROR_SERVICE_CONN_FAILED, (int) reasons.get(0));
        assertTrue(logged("result " + SAAdapter.FINDPEER_DEVICE_NOT_CONNECTED));

        accessory = host.framework.attachAccessory("Watch", "00:11:22:33:44:55", SAAdapter.TRANSPORT_BT);
        // A peer with another path and role leads to FINDPEER_SERVICE_NOT_FOUND.
        host.framework.addRemotePeer(accessory, "/system/other", SAServiceDescription.SAROLE_CONSUMER, 100);
        provider.sendFile(request("1"));
        // Each wait expects exactly one more reason, so every send is known to have failed before
        // the next one starts.
        host.waitFor("no matching service", () -> reasons.size() == 2);
        assertTrue(logged("result " + SAAdapter.FINDPEER_SERVICE_NOT_FOUND));

        // The framework is gone before the agent has heard of it.
        host.killFramework();
        // After killFramework, the search ends with ERROR_FATAL.
        provider.sendFile(request("1"));
        host.waitFor("no framework", () -> reasons.size() == 3);
        assertTrue(logged("result " + SAAdapter.ERROR_FATAL));
    }

    @Test
    public void dataOnAChannelThePeerLacksIsAChannelError() throws Exception {
        List<Integer> reasons = new CopyOnWriteArrayList<Integer>();
        FTProviderImpl provider = startSenderOnly(reasons);
        accessory = host.framework.attachAccessory("Watch", "00:11:22:33:44:55", SAAdapter.TRANSPORT_BT);
        // This peer is given only 100, unlike the others, which also get 101; the provider's data
        // on 101 then ends in ERROR_NO_SUCH_CHANNEL.
        RemoteFileSender receiver = new RemoteFileSender(host.framework.addRemotePeer(accessory,
                "/system/filetransfer", SAServiceDescription.SAROLE_CONSUMER, 100));
        provider.sendFile(request(receiver.peer.getKey()));
        assertNotNull(receiver.next(FileTransferUtil.FT_SETUP_REQ));
        // Accepting with reason 0 makes the provider start sending data.
        receiver.respond(FileTransferUtil.FT_SETUP_RSP, 0, source.getName());
        host.waitFor("the channel error", () -> logged("Channel error channelId:101"));
        assertTrue(logged("code:" + AccessoryFrameworkStandIn.ERROR_NO_SUCH_CHANNEL));
    }

    @Test
    public void sendToAnAccessoryWithoutAPeerEndsAndTheNextSendGoesThrough() throws Exception {
        startApp();
        long attached = accessory;
        // 9999 is not an attached accessory, so this send fails with a connection failure.
        // Restoring the real id afterwards shows that the provider takes the next send.
        accessory = 9999;
        int lost = send(source, host.keyOf(FTConsumerImpl.class));
        assertEquals(FileTransferUtil.ERROR_SERVICE_CONN_FAILED, awaitEnd(lost).getInt(SAFTManager.EXTRA_REASON));
        accessory = attached;
        sendToOwnReceiver();
    }

    @Test
    public void sendWhileAnotherIsUnderWayIsRefusedAsBusy() throws Exception {
        startApp();
        sendToOwnReceiver();
        // The first send is still waiting for the receiving app's answer, so the second is refused
        // with FT_SERVICE_BUSY.
        int busy = send(source, host.keyOf(FTConsumerImpl.class));
        assertEquals(FileTransferUtil.ERROR_FT_SERVICE_BUSY, awaitEnd(busy).getInt(SAFTManager.EXTRA_REASON));
    }

    @Test
    public void connectionRefusedByThePeerFailsTheSend() throws Exception {
        List<Integer> reasons = new CopyOnWriteArrayList<Integer>();
        FTProviderImpl provider = startSenderOnly(reasons);
        accessory = host.framework.attachAccessory("Watch", "00:11:22:33:44:55", SAAdapter.TRANSPORT_BT);
        RemotePeer peer = host.framework.addRemotePeer(accessory, "/system/filetransfer",
                SAServiceDescription.SAROLE_CONSUMER, 100, 101);
        // The peer refuses connection requests, which the log shows as ERROR_CONNECTION_REJECTED,
        // and it stays disconnected.
        peer.setAccepting(false);
        provider.sendFile(request(peer.getKey()));
        host.waitFor("the refusal", () -> !reasons.isEmpty());
        assertEquals(FileTransferUtil.ERROR_SERVICE_CONN_FAILED, (int) reasons.get(0));
        assertTrue(logged("connection failed, result " + AccessoryFrameworkStandIn.ERROR_CONNECTION_REJECTED));
        assertFalse(peer.isConnected());
    }
}
