/*
 * Acts as a client of the file-transfer service inside the Robolectric host: the constructor
 * registers a receiver for file requests and binds the service, listen attaches a ResultReceiver
 * to one transaction, and command, answer and cancel wrap JSON for sendCommand. Every event of
 * every listened transaction goes into one list with its result code added under "code", which end
 * and last search. Both lists are copy-on-write, so tests can iterate them while callbacks keep
 * appending.
 */
package com.samsung.accessory.safiletransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.host.AccessoryHost;
import com.samsung.accessory.safiletransfer.core.ISAFTManager;
import com.samsung.accessory.safiletransfer.core.SAFTManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * An app that uses the file-transfer service: it binds SAFTNative by the interface's name, hears
 * file requests and keeps the events of the transactions it registered for.
 */
public class ClientApp {

    public final ISAFTManager service;
    public final List<Intent> fileRequests = new CopyOnWriteArrayList<Intent>();
    /** Result code and data of every event, in order. */
    public final List<Bundle> events = new CopyOnWriteArrayList<Bundle>();

    /**
     * The receiver is registered before the bind, so requests sent while the service starts up are
     * already heard.
     */
    public ClientApp(AccessoryHost host) throws ClassNotFoundException {
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fileRequests.add(intent);
            }
        }, new IntentFilter(SAFTManager.ACTION_FILE_REQUEST), Context.RECEIVER_NOT_EXPORTED);
        // The service is found by an intent whose action is the interface's full class name,
        // limited to the host app's package.
        service = ISAFTManager.Stub.asInterface(host.bind(
                new Intent(ISAFTManager.class.getName()).setPackage(host.app.getPackageName())));
    }

    public boolean listen(int transId) throws Exception {
        // With a null Handler, onReceiveResult runs on whichever thread sends the result.
        return service.registerCallbackFacilitator(transId, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The code is stored inside the event's own Bundle, so end and last can filter on
                // it.
                resultData.putInt("code", resultCode);
                events.add(resultData);
            }
        });
    }

    public Bundle command(int opCode, JSONObject params) throws Exception {
        // Each command is one JSON string {"opCode":n,"params":{...}}, and the service answers
        // with a Bundle.
        return service.sendCommand(new JSONObject().put("opCode", opCode).put("params", params).toString());
    }

    public int answer(int transId, boolean accept, String path) throws Exception {
        return command(2, new JSONObject().put("id", transId).put("accept", accept).put("path", path))
                .getInt("receiveStatus");
    }

    public void cancel(int transId) throws Exception {
        command(3, new JSONObject().put("transactionId", transId));
    }

    /** The event that ended the transaction (completion or error), or null. */
    public Bundle end(int transId) {
        // The scan follows arrival order, so the first non-progress event of the transaction is
        // returned.
        for (Bundle event : events) {
            if (event.getInt(SAFTManager.EXTRA_TRANSACTION_ID) == transId
                    && event.getInt("code") != SAFTManager.CALLBACK_PROGRESS) {
                return event;
            }
        }
        return null;
    }

    /** The last event with that result code, or null. */
    public Bundle last(int code) {
        // found is overwritten on each match, so the latest matching event wins.
        Bundle found = null;
        for (Bundle event : events) {
            if (event.getInt("code") == code) {
                found = event;
            }
        }
        return found;
    }
}
