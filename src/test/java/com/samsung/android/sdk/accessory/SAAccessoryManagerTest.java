/*
 * Drives SAAccessoryManager as an app would, with each test building its own AccessoryHost and
 * closing it afterwards. Calls that block on the framework run on a single-thread executor while
 * the test thread waits in host.waitFor, so the host keeps running meanwhile. Listener callbacks
 * are recorded as strings in a shared list, and awaitEvent polls that list for an exact string.
 * Some tests swap the generic manager binding or remove the framework package to check how the
 * manager reacts to a missing, old or misbehaving framework.
 */
package com.samsung.android.sdk.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.samsung.accessory.api.AccessoryFrameworkStandIn;
import com.samsung.accessory.api.ISAGenFrameworkManager;
import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SASdkConfig;
import com.samsung.accessory.host.AccessoryHost;
import com.samsung.accessory.safiletransfer.FTConsumerImpl;
import com.samsung.android.sdk.SsdkUnsupportedException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SAAccessoryManager as an app calls it, on the framework stand-in's generic commands.
 */
@RunWith(RobolectricTestRunner.class)
public class SAAccessoryManagerTest {

    /**
     * Upper-case hex in six groups, with one hyphen among the colons. connect accepts this form,
     * while connectChecksTheAddressAndTransport shows that the lower-case and five-group forms are
     * refused.
     */
    private static final String ADDRESS = "00:1A-2B:3C:4D:5E";

    /**
     * With one thread, calls run one at a time in the order they are submitted.
     */
    private final ExecutorService caller = Executors.newSingleThreadExecutor();
    private AccessoryHost host;
    /**
     * The listener writes to this list and awaitEvent's polling reads it, and these can happen on
     * different threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /**
     * Each callback becomes a string that a test can wait for. onError leaves out the accessory
     * because only the code is checked.
     */
    private final SAAccessoryManager.AccessoryEventListener listener = new SAAccessoryManager.AccessoryEventListener() {
        @Override
        public void onAccessoryConnected(SAPeerAccessory accessory) {
            events.add("connected " + accessory.getAddress());
        }

        @Override
        public void onAccessoryDisconnected(SAPeerAccessory accessory, int errorCode) {
            events.add("disconnected " + accessory.getAddress() + " " + errorCode);
        }

        @Override
        public void onError(SAPeerAccessory accessory, int errorCode) {
            events.add("error " + errorCode);
        }
    };

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts any call still running before the host goes away.
        caller.shutdownNow();
        host.close();
    }

    /** Calls that wait for the framework run off the main thread, which the host keeps running. */
    private <T> T call(Callable<T> call) throws Exception {
        // Submitting and then polling isDone lets host.waitFor keep the host running while the
        // call blocks. result.get then returns the value, or rethrows the call's exception wrapped
        // in ExecutionException, which the tests unwrap.
        Future<T> result = caller.submit(call);
        host.waitFor("the call", result::isDone);
        return result.get();
    }

    private SAAccessoryManager manager() throws Exception {
        // Because this goes through call(), an SsdkUnsupportedException from getDefaultInstance
        // reaches the test as the cause of an ExecutionException.
        return call(() -> SAAccessoryManager.getDefaultInstance(host.app, listener));
    }

    private void connect(SAAccessoryManager manager) throws Exception {
        call(() -> {
            manager.connect(ADDRESS, SAAccessoryManager.TRANSPORT_BT);
            return null;
        });
    }

    private void assertConnectFails(SAAccessoryManager manager) throws Exception {
        // fail() throws an AssertionError, not an ExecutionException, so a connect that succeeds
        // escapes the catch and fails the test.
        try {
            connect(manager);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    private void awaitEvent(String event) {
        host.waitFor(event, () -> events.contains(event));
    }

    @Test
    public void frameworkMissingOrTooOldIsUnsupported() throws Exception {
        // With the framework at version 1, getDefaultInstance must throw type 3. Once the
        // framework package is deleted from Robolectric's package manager, it must throw type 2.
        host = new AccessoryHost(SASdkConfig.ACCESSORY_FRAMEWORK_VERSION_1);
        try {
            manager();
            fail();
        } catch (ExecutionException e) {
            assertEquals(3, ((SsdkUnsupportedException) e.getCause()).getType());
        }
        shadowOf(host.app.getPackageManager()).deletePackage(SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE);
        try {
            manager();
            fail();
        } catch (ExecutionException e) {
            assertEquals(2, ((SsdkUnsupportedException) e.getCause()).getType());
        }
    }

    @Test
    public void accessoryConnectsAndDisconnects() throws Exception {
        host = new AccessoryHost();
        SAAccessoryManager manager = manager();
        connect(manager);
        awaitEvent("connected " + ADDRESS);
        // Right after the connected event, the list holds exactly the one accessory, with the same
        // address.
        List<SAPeerAccessory> connected = call(manager::getConnectedAccessories);
        assertEquals(1, connected.size());
        assertEquals(ADDRESS, connected.get(0).getAddress());

        call(() -> {
            manager.disconnect(ADDRESS, SAAccessoryManager.TRANSPORT_BT);
            return null;
        });
        awaitEvent("disconnected " + ADDRESS + " " + SAAccessoryManager.ACCESSORY_DISCONNECTED_NORMAL);
        assertTrue(call(manager::getConnectedAccessories).isEmpty());
    }

    @Test
    public void connectChecksTheAddressAndTransport() throws Exception {
        host = new AccessoryHost();
        SAAccessoryManager manager = manager();
        // The three bad inputs are lower-case hex, five groups, and two transports combined. Each
        // is called on the test thread without call() and must throw IllegalArgumentException with
        // a message.
        for (Object[] bad : new Object[][] {{"00:1a:2b:3c:4d:5e", SAAccessoryManager.TRANSPORT_BT},
                {"00:1A:2B:3C:4D", SAAccessoryManager.TRANSPORT_BT},
                {ADDRESS, SAAccessoryManager.TRANSPORT_BT | SAAccessoryManager.TRANSPORT_BLE}}) {
            try {
                manager.connect((String) bad[0], (Integer) bad[1]);
                fail("accepted " + bad[0] + " on " + bad[1]);
            } catch (IllegalArgumentException expected) {
                assertNotNull(expected.getMessage());
            }
        }
        // The stand-in refuses an accessory that is already connected.
        connect(manager);
        assertConnectFails(manager);
    }

    @Test
    public void accountIsSetOrRefusedThroughTheListener() throws Exception {
        host = new AccessoryHost();
        SAAccessoryManager manager = manager();
        call(() -> {
            manager.setAccount("guid", "app", "target", "token", "KR", "a@b.c", "secret", true, 450);
            manager.setAccount("", "app", "target", "", "KR", "a@b.c", "secret", true, 450);
            return null;
        });
        awaitEvent("error " + AccessoryFrameworkStandIn.ERROR_ACCOUNT_INVALID_PARAMS);
        // Exactly one event shows that the valid account produced no callback.
        assertEquals(1, events.size());
    }

    @Test
    public void releasedManagerConnectsAgain() throws Exception {
        host = new AccessoryHost();
        // A manager fetched after release must be fully usable again.
        manager().release();
        SAAccessoryManager again = manager();
        connect(again);
        awaitEvent("connected " + ADDRESS);
    }

    @Test
    public void frameworkAnsweringWithoutAClientIdIsLetGoAndTheNextCallConnects() throws Exception {
        host = new AccessoryHost();
        // This binding answers every command with an empty Bundle, with no clientId and no
        // statusCode, so the manager built on it cannot connect.
        host.answer(ISAGenFrameworkManager.class.getName(), new ISAGenFrameworkManager.Stub() {
            @Override
            public Bundle sendCommand(long clientId, int command, Bundle data) {
                return new Bundle();
            }
        });
        SAAccessoryManager manager = manager();
        assertConnectFails(manager);
        host.answer(ISAGenFrameworkManager.class.getName(), host.framework.generic);
        SAAccessoryManager again = manager();
        connect(again);
        awaitEvent("connected " + ADDRESS);
    }

    @Test
    public void deviceAndInstallBroadcastsStartTheEndpoints() throws Exception {
        host = new AccessoryHost();
        SAAccessoryManager manager = manager();
        call(() -> {
            // Connecting and then disconnecting produces both the attached and the detached
            // broadcasts before registerAfterInstall adds the third action.
            manager.connect(ADDRESS, SAAccessoryManager.TRANSPORT_BT);
            manager.disconnect(ADDRESS, SAAccessoryManager.TRANSPORT_BT);
            return null;
        });
        host.registerAfterInstall();
        for (String action : new String[] {SAManagerAgent.ACTION_ACCESSORY_ATTACHED,
                SAManagerAgent.ACTION_ACCESSORY_DETACHED, SAAdapter.ACTION_REGISTER_AFTER_INSTALL}) {
            // The actions are awaited one after another, but consumerStartedWith scans everything
            // started so far, so the starts may happen in any order.
            host.waitFor("FTConsumerImpl started with " + action, () -> consumerStartedWith(action));
        }
    }

    private boolean consumerStartedWith(String action) {
        for (Intent intent : host.started) {
            // A start counts only if both the action and the target class match.
            if (action.equals(intent.getAction())
                    && FTConsumerImpl.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
