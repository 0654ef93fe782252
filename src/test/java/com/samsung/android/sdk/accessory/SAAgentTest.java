/*
 * Each test starts from a host with one attached accessory carrying a remote provider peer on
 * channels 100 and 101, and with the app's agents registered, so FTConsumerImpl has a key the peer
 * can ask for. The tests then drive that peer, kill or withhold the framework binding, and check
 * that the agent layer recovers. They observe this through the peer's connection state,
 * ClientApp's events, or text logged under the SAAgent tag.
 */
package com.samsung.android.sdk.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.accessory.api.AccessoryFrameworkStandIn.RemotePeer;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.host.AccessoryHost;
import com.samsung.accessory.safiletransfer.ClientApp;
import com.samsung.accessory.safiletransfer.FTConsumerImpl;
import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.safiletransfer.RemoteFileSender;
import com.samsung.accessory.safiletransfer.core.SAFTManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The agent layer, through the app's FTConsumerImpl and a remote agent of the framework stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SAAgentTest {

    private AccessoryHost host;
    private long accessory;
    private RemotePeer peer;
    private SharedPreferences keys;

    @Before
    public void setUp() {
        host = new AccessoryHost();
        accessory = host.framework.attachAccessory("Watch", "00:11:22:33:44:55", SAAdapter.TRANSPORT_BT);
        // Channels 100 and 101 are the ones RemoteFileSender uses for commands and chunks.
        peer = host.framework.addRemotePeer(accessory, "/system/filetransfer",
                SAServiceDescription.SAROLE_PROVIDER, 100, 101);
        // These preferences map each registered key to its agent's class name; the first test
        // clears them and reads them back.
        keys = host.app.getSharedPreferences("AccessoryPreferences", Context.MODE_PRIVATE);
        host.registerAfterInstall();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private String key() {
        return host.keyOf(FTConsumerImpl.class);
    }

    @Test
    public void registeredAgentIsStartedForAConnectionRequestEvenAfterItsKeyWasLost() throws Exception {
        String key = key();
        peer.requestConnection(key);
        host.waitFor("the connection", peer::isConnected);
        // The ping's answer shows that the agent took the connection, not just that the peer sees
        // it as open.
        assertTrue(new RemoteFileSender(peer).ping());

        // The app's data was cleared: the agents restore their registration, then answer.
        peer.close();
        keys.edit().clear().commit();
        peer.requestConnection(key);
        host.waitFor("the restored connection", peer::isConnected);
        assertEquals(FTConsumerImpl.class.getName(), keys.getString(key, null));
    }

    @Test
    public void frameworkDeathDropsTheSocketsAndTheNextRequestBindsAgain() throws Exception {
        ClientApp app = new ClientApp(host);
        RemoteFileSender sender = new RemoteFileSender(peer);
        peer.requestConnection(key());
        host.waitFor("the connection", peer::isConnected);
        // No chunks follow the 1000-byte offer, so the accepted transfer is still running when the
        // framework is killed.
        sender.offer("f.bin", 1000, key());
        host.waitFor("the file request", () -> !app.fileRequests.isEmpty());
        int transId = app.fileRequests.get(0).getIntExtra(SAFTManager.EXTRA_TRANSACTION_ID, -1);
        app.listen(transId);
        app.answer(transId, true, new File(host.app.getFilesDir(), "f.bin").getPath());

        host.killFramework();
        host.waitFor("the lost transfer", () -> app.last(SAFTManager.CALLBACK_ERROR) != null);
        // Losing the framework must end the running transaction with ERROR_SERVICE_CONN_FAILED as
        // its reason.
        assertEquals(FileTransferUtil.ERROR_SERVICE_CONN_FAILED,
                app.last(SAFTManager.CALLBACK_ERROR).getInt(SAFTManager.EXTRA_REASON));

        peer.requestConnection(key());
        host.waitFor("a connection through a new binding", peer::isConnected);
    }

    @Test
    public void bindThatTheFrameworkDoesNotAnswerEndsInTimeAndTheNextRequestBindsAgain() throws Exception {
        host.killFramework();
        // With no answer for ISAFrameworkManager, the agent's bind after the kill is never served.
        host.answer(ISAFrameworkManager.class.getName(), null);
        peer.requestConnection(key());
        long start = System.currentTimeMillis();
        // This first wait only lets ACCESSORY_SERVICE_BIND_TIMEOUT pass from the request. The next
        // one waits for the agent to log the failed bind.
        host.waitFor("the bind timeout", () -> System.currentTimeMillis() > start + SAAdapter.ACCESSORY_SERVICE_BIND_TIMEOUT);
        host.waitFor("the bind failure", () -> logged("Unable to bind"));

        // Restoring the binding must be enough for the next request to bind again and connect.
        host.answer(ISAFrameworkManager.class.getName(), host.framework.manager);
        peer.requestConnection(key());
        host.waitFor("a connection through a new binding", peer::isConnected);
    }

    @Test
    public void peerAuthenticationReportsTheFrameworkAnswer() {
        FTConsumerImpl agent = host.service(FTConsumerImpl.class);
        peer.setCertificate(new byte[] {1, 2, 3}, 1);
        agent.authenticatePeerAgent(new SAPeerAgent(peer.getKey(), "remote", accessory));
        // The expected text holds the numbers exactly as the agent logs them for the certificate
        // that was set.
        host.waitFor("the authentication", () -> logged("certificate type 1548, error 0"));

        RemotePeer stranger = host.framework.addRemotePeer(accessory, "/other", 0, 5);
        agent.authenticatePeerAgent(new SAPeerAgent(stranger.getKey(), "remote", accessory));
        host.waitFor("the refusal", () -> logged("certificate type 1547, error 1546"));
    }

    @Test
    public void equalPeerAgentsMeetInAHashSet() {
        // Two agents built from the same key, name and accessory must be equal and hash alike,
        // leaving one entry.
        Set<SAPeerAgent> peers = new HashSet<SAPeerAgent>();
        peers.add(new SAPeerAgent(peer.getKey(), "remote", accessory));
        peers.add(new SAPeerAgent(peer.getKey(), "remote", accessory));
        assertEquals(1, peers.size());
    }

    private static boolean logged(String text) {
        // Only the SAAgent tag is scanned, and a message matches if it contains the text anywhere.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SAAgent")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
