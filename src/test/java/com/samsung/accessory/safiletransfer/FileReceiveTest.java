/*
 * Tests the receiving agent by playing the remote sender over a simulated accessory. setUp
 * attaches an accessory, adds a provider peer, registers the agents, binds a ClientApp and
 * connects the peer to the receiving agent's key. Each test then drives the protocol from two
 * sides: RemoteFileSender offers, sends chunks and answers control messages, while ClientApp
 * accepts, rejects, cancels and records events. Both sides run on their own threads, so every
 * expectation is polled with host.waitFor. The host, sender, app and key are rebuilt before each
 * test and the host is closed after it.
 */
package com.samsung.accessory.safiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.samsung.accessory.api.AccessoryFrameworkStandIn.RemotePeer;
import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.host.AccessoryHost;
import com.samsung.accessory.safiletransfer.core.SAFTManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * FTConsumerImpl receiving files from a remote agent on an accessory, as a client app sees it
 * through SAFTNative.
 */
@RunWith(RobolectricTestRunner.class)
public class FileReceiveTest {

    private AccessoryHost host;
    private RemoteFileSender sender;
    private ClientApp app;
    private String key;

    @Before
    public void setUp() throws Exception {
        host = new AccessoryHost();
        long accessory = host.framework.attachAccessory("Watch", "00:11:22:33:44:55", SAAdapter.TRANSPORT_BT);
        RemotePeer peer = host.framework.addRemotePeer(accessory, "/system/filetransfer",
                SAServiceDescription.SAROLE_PROVIDER, 100, 101);
        sender = new RemoteFileSender(peer);
        host.registerAfterInstall();
        // The receiving agent's key, which the peer connects to and addresses its offers to.
        key = host.keyOf(FTConsumerImpl.class);
        app = new ClientApp(host);
        connect();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void connect() throws Exception {
        sender.peer.requestConnection(key);
        // Connecting is asynchronous, so the peer is polled until it is connected; ping then
        // checks the link end to end.
        host.waitFor("the connection", sender.peer::isConnected);
        assertTrue(sender.ping());
    }

    private File target(String name) {
        return new File(host.app.getFilesDir(), "in/" + name);
    }

    /** Offers the file and waits for the app to hear of it; returns the transaction id. */
    private int offer(String name, int size) throws Exception {
        // The count of requests heard so far is the index the new one will get. For example, with
        // two already heard, the new request is read at index 2.
        int heard = app.fileRequests.size();
        sender.offer(name, size, key);
        host.waitFor("the file request", () -> app.fileRequests.size() > heard);
        int transId = app.fileRequests.get(heard).getIntExtra(SAFTManager.EXTRA_TRANSACTION_ID, -1);
        // listen can only be called once the request has arrived, because the transaction id comes
        // from that request; events sent before this point have no receiver in ClientApp.
        assertTrue(app.listen(transId));
        return transId;
    }

    private int offerAndAccept(String name, int size) throws Exception {
        int transId = offer(name, size);
        target(name).getParentFile().mkdirs();
        // A receiveStatus of 0 from the app and a reason of 0 in the peer's setup response both
        // mean the accept went through.
        assertEquals(0, app.answer(transId, true, target(name).getPath()));
        assertEquals(0, sender.next(FileTransferUtil.FT_SETUP_RSP).getInt("reason"));
        return transId;
    }

    private Bundle awaitEvent(int code) {
        // Any event with that code satisfies the wait, including an older one from earlier in the
        // test, which is why some tests clear app.events first.
        host.waitFor("event " + code, () -> app.last(code) != null);
        return app.last(code);
    }

    private static byte[] data(int size) {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the bytes repeatable: data(4096) returns the same
        // array on every call.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void fileIsReceivedWholeWithProgressAndCompletion() throws Exception {
        byte[] data = data(100 * 1024);
        int transId = offerAndAccept("photo.jpg", data.length);
        sender.sendChunks(data, 8 * 1024);
        JSONObject progress = sender.next(FileTransferUtil.FT_PROGRESS_SEND);
        assertEquals(40 * 1024, progress.getLong("progress"));
        assertNotNull(sender.next(FileTransferUtil.FT_COMPLETE_REQ));
        // CALLBACK_COMPLETE is expected only after the peer has answered the completion request.
        sender.respond(FileTransferUtil.FT_COMPLETE_RSP, 0, "photo.jpg");

        Bundle complete = awaitEvent(SAFTManager.CALLBACK_COMPLETE);
        assertEquals(transId, complete.getInt(SAFTManager.EXTRA_TRANSACTION_ID));
        assertEquals(target("photo.jpg").getPath(), complete.getString(SAFTManager.EXTRA_FILE_PATH));
        assertArrayEquals(data, Files.readAllBytes(target("photo.jpg").toPath()));
        // The receiver writes through a "<path>_temp" file, and none may remain once the transfer
        // has completed.
        assertFalse(new File(target("photo.jpg").getPath() + "_temp").exists());
        // The last progress event reports the full length of 102400 bytes.
        assertEquals(data.length, app.last(SAFTManager.CALLBACK_PROGRESS).getLong(SAFTManager.EXTRA_PROGRESS));

        // A file of that name, without an extension, is there already: the new one is named apart.
        Files.write(target("notes").toPath(), new byte[] {1});
        offerAndAccept("notes", 4096);
        sender.sendChunks(data(4096), 4096);
        assertNotNull(sender.next(FileTransferUtil.FT_COMPLETE_REQ));
        // The existing one-byte "notes" is left alone, and exactly one file named "notes" followed
        // by digits is added beside it.
        assertEquals(1, target("notes").getParentFile().list((dir, name) -> name.matches("notes\\d+")).length);
    }

    @Test
    public void refusedOffersAreAnsweredWithTheirReason() throws Exception {
        // The app rejects: 9, to the peer and to the app.
        int rejected = offer("a.txt", 10);
        // A rejection passes an empty path, and its receiveStatus is not checked.
        app.answer(rejected, false, "");
        JSONObject response = sender.next(FileTransferUtil.FT_SETUP_RSP);
        assertEquals(1, response.getInt("result"));
        assertEquals(FileTransferUtil.ERROR_USER_CANCELLED, response.getInt("reason"));
        assertEquals(FileTransferUtil.ERROR_USER_CANCELLED, awaitEvent(SAFTManager.CALLBACK_ERROR).getInt(SAFTManager.EXTRA_REASON));

        // No app owns the target agent: 3.
        sender.offer("b.txt", 10, "999");
        // "999" is a key that no agent holds.
        assertEquals(FileTransferUtil.ERROR_CMD_DROPPED, sender.next(FileTransferUtil.FT_SETUP_RSP).getInt("reason"));

        // No room for the file: 11.
        host.setFreeBlocks(0);
        // With zero free blocks the space check fails; the next line restores room for the rest of
        // the test.
        sender.offer("c.txt", 10, key);
        assertEquals(FileTransferUtil.ERROR_FT_SPACE_NOT_AVAILABLE,
                sender.next(FileTransferUtil.FT_SETUP_RSP).getInt("reason"));
        host.setFreeBlocks(100000);

        // A second offer while a file is being received: busy, 8. The running one still fails
        // when the link is lost.
        int running = offerAndAccept("d.txt", 10);
        sender.offer("e.txt", 10, key);
        response = sender.next(FileTransferUtil.FT_SETUP_RSP);
        // The busy answer names the newly offered file, not the one being received.
        assertEquals("e.txt", response.getString("fileName"));
        assertEquals(FileTransferUtil.ERROR_PEER_AGENT_BUSY, response.getInt("reason"));
        // Cleared so that awaitEvent cannot return the rejection error from earlier in the test.
        app.events.clear();
        sender.peer.close();
        Bundle lost = awaitEvent(SAFTManager.CALLBACK_ERROR);
        assertEquals(running, lost.getInt(SAFTManager.EXTRA_TRANSACTION_ID));
        assertEquals(FileTransferUtil.ERROR_SERVICE_CONN_FAILED, lost.getInt(SAFTManager.EXTRA_REASON));
    }

    @Test
    public void acceptedOfferThatCannotBeWrittenFailsAndTheNextOneIsHeard() throws Exception {
        int transId = offer("box", 10);
        // A directory at the temporary path keeps the accepted file from being written, so the
        // accept ends in an error event.
        new File(target("box").getPath() + "_temp").mkdirs();
        app.answer(transId, true, target("box").getPath());
        assertEquals(transId, awaitEvent(SAFTManager.CALLBACK_ERROR).getInt(SAFTManager.EXTRA_TRANSACTION_ID));
        // The receiver must still take a new offer after such a failure.
        offerAndAccept("next.bin", 10);
    }

    @Test
    public void transfersAreCancelledByTheAppAndByThePeer() throws Exception {
        // Counts the "DataReceiverWorker" threads that already exist, so the test can later wait
        // for this transfer's worker to end.
        long workers = receiverWorkers();
        int transId = offerAndAccept("big.bin", 64 * 1024);
        sender.sendChunks(data(8 * 1024), 8 * 1024);
        // Op 3 makes the receiver send a cancel request to the peer, and the app's error follows
        // only after the peer has answered it.
        app.cancel(transId);
        JSONObject cancel = sender.next(FileTransferUtil.FT_CANCEL_REQ);
        assertEquals(FileTransferUtil.ERROR_USER_CANCELLED, cancel.getInt("reason"));
        sender.respond(FileTransferUtil.FT_CANCEL_RSP, cancel.getInt("reason"), "big.bin");
        Bundle error = awaitEvent(SAFTManager.CALLBACK_ERROR);
        assertEquals("Transfer Canceled User rejected the request", error.getString(SAFTManager.EXTRA_ERROR_MESSAGE));
        assertFalse(new File(target("big.bin").getPath() + "_temp").exists());
        host.waitFor("the end of the receiver's thread", () -> receiverWorkers() <= workers);

        app.events.clear();
        offerAndAccept("other.bin", 64 * 1024);
        // This time the peer cancels with a reason of its own, and the receiver passes that reason
        // back in its response and on to the app.
        sender.command(new com.samsung.accessory.safiletransfer.datamodel.CancelRequest(
                FileTransferUtil.ERROR_PROVIDER_BUSY, "other.bin").toJson());
        assertEquals(FileTransferUtil.ERROR_PROVIDER_BUSY,
                sender.next(FileTransferUtil.FT_CANCEL_RSP).getInt("reason"));
        assertEquals(FileTransferUtil.ERROR_PROVIDER_BUSY, awaitEvent(SAFTManager.CALLBACK_ERROR).getInt(SAFTManager.EXTRA_REASON));
    }

    private static long receiverWorkers() {
        // Counts live threads by name across the whole JVM, not only those of this test.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("DataReceiverWorker")).count();
    }

    /** Moves the clock a second at a time until the peer receives an app-alive request. */
    private JSONObject awaitAliveRequest() throws Exception {
        // Steps one second at a time up to two seconds past the timeout: if FT_SCALIVE_TIMEOUT
        // were 5000 ms, there would be up to 7 steps.
        for (int second = 0; second < FileTransferUtil.FT_SCALIVE_TIMEOUT / 1000 + 2; second++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // A null result means nothing has arrived yet, so the clock moves on.
            byte[] command = sender.peer.receive(100, 300);
            if (command != null) {
                // Control messages arrive as UTF-8 JSON with a msgId field.
                return new JSONObject(new String(command, "UTF-8"));
            }
        }
        return null;
    }

    @Test
    public void silentSenderTimesOutAndTheConnectionClosesAtBothEnds() throws Exception {
        offerAndAccept("slow.bin", 64 * 1024);
        JSONObject alive = awaitAliveRequest();
        assertEquals(FileTransferUtil.FT_APPALIVE_REQ, alive.getString("msgId"));
        sender.respond(FileTransferUtil.FT_APPALIVE_RSP, 0, alive.getString("fileName"));
        // Answered: the receiver asks again rather than giving up.
        assertEquals(FileTransferUtil.FT_APPALIVE_REQ, awaitAliveRequest().getString("msgId"));
        // An answered alive request neither fails nor completes the transfer.
        assertTrue(app.events.isEmpty());

        // Moving the clock past FT_CTRL_TIMEOUT with no data makes the receiver report a timeout
        // and close the connection.
        ShadowSystemClock.advanceBy(Duration.ofMillis(FileTransferUtil.FT_CTRL_TIMEOUT));
        Bundle error = awaitEvent(SAFTManager.CALLBACK_ERROR);
        assertEquals(FileTransferUtil.ERROR_ACTION_TIMEOUT, error.getInt(SAFTManager.EXTRA_REASON));
        assertFalse(sender.peer.isConnected());
    }

    @Test
    public void lostConnectionFailsATransferButNotOneThatAskedForCompletion() throws Exception {
        offerAndAccept("cut.bin", 64 * 1024);
        sender.sendChunks(data(8 * 1024), 8 * 1024);
        // The link is lost midway, after 8 KiB of the 64 KiB offered.
        sender.peer.close();
        assertEquals(FileTransferUtil.ERROR_SERVICE_CONN_FAILED,
                awaitEvent(SAFTManager.CALLBACK_ERROR).getInt(SAFTManager.EXTRA_REASON));

        // The peer has to reconnect before the second offer.
        connect();
        byte[] data = data(4096);
        int transId = offerAndAccept("done.bin", data.length);
        sender.sendChunks(data, 4096);
        assertNotNull(sender.next(FileTransferUtil.FT_COMPLETE_REQ));
        // Once the completion request has gone out, losing the link no longer fails the transfer,
        // and the app still gets CALLBACK_COMPLETE.
        sender.peer.close();
        assertEquals(transId, awaitEvent(SAFTManager.CALLBACK_COMPLETE).getInt(SAFTManager.EXTRA_TRANSACTION_ID));
        assertArrayEquals(data, Files.readAllBytes(target("done.bin").toPath()));
        host.destroy(FTConsumerImpl.class);
    }
}
