/*
 * Serves as the Binder-side implementation of ISAFTManager, turning each remote call into a call
 * on the SAFTManager obtained for the stored context. sendCommand parses a JSON envelope, reads
 * its opcode and re-parses the params object into a request for sending a file, accepting or
 * rejecting one, or cancelling a transfer. It returns a Bundle holding any result.
 */
package com.samsung.accessory.safiletransfer.core;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import com.samsung.accessory.safiletransfer.datamodel.CancelFileRequest;
import com.samsung.accessory.safiletransfer.datamodel.FTJson;
import com.samsung.accessory.safiletransfer.datamodel.ReceiveFileJson;
import com.samsung.accessory.safiletransfer.datamodel.RemoteAgent;
import com.samsung.accessory.safiletransfer.datamodel.SendFileRequest;

import org.json.JSONException;

public class SAFTNative extends ISAFTManager.Stub {

	private static final String TAG = "SAFTNative";
	private Context mContext;

	public SAFTNative(Context context) {
		mContext = context;
	}

	@Override
	public boolean registerCallbackFacilitator(int transid, ResultReceiver rr) throws RemoteException {
		// Delegates directly; the boolean comes from SAFTManager.registerCallback for this
		// transaction id.
		return (SAFTManager.getManager(mContext).registerCallback(transid, rr));
	}

	@Override
	public Bundle sendCommand(String request) throws RemoteException {
		// Starts empty, so the cancel and unknown-opcode paths return an empty Bundle.
		Bundle retBundle = new Bundle();
		/* Determine the type of request received here */

		FTJson jObj = new FTJson();
		// A parse failure is only logged; processing goes on with whatever fields the envelope
		// holds.
		try {
			jObj.fromJSON(request);
		} catch (JSONException e) {
			Log.v(TAG, "Marshalling received json failed");
		}

		// params is turned back into a string because each request class parses from JSON text.
		String data = jObj.getParams().toString();

		switch (jObj.getOpCode()) {

		case 1: // send file

			SendFileRequest sfr = new SendFileRequest();

			try {
				sfr.fromJSON(data);
			} catch (JSONException e) {
				Log.v(TAG, "json marshaling failed");
			}

			String srcFilePath = sfr.getSrcFilePath();
			String destFilePath = sfr.getDestFilePath();
			String remoteAgent = sfr.getPeerID();
			String containerId = sfr.getContainerID();
			long accId = sfr.getAccessoryID();

			RemoteAgent rAgent = new RemoteAgent(remoteAgent, containerId, accId);
			// For opcode 1 the whole result Bundle comes from sendFile and replaces the empty one.
			retBundle = SAFTManager.getManager(mContext).sendFile(srcFilePath, destFilePath, rAgent);
			break;

		case 2: // receive file

			ReceiveFileJson rfr = new ReceiveFileJson();

			try {
				rfr.fromJSON(data);
			} catch (JSONException e) {
				Log.v(TAG, "json marshaling failed");
			}

			int transId = rfr.getId();
			boolean accepted = rfr.isAccept();
			String pathToSave = rfr.getPath();
			// -1 is reported as receiveStatus when no manager is available.
			int retval = -1;

			/* Accept or reject the received file */
			if (SAFTManager.getManager(mContext) != null)
				retval = SAFTManager.getManager(mContext).receiveFile(transId, pathToSave, accepted);

			retBundle.putInt("receiveStatus", retval);
			break;

		case 3: // cancel file

			CancelFileRequest cfr = new CancelFileRequest();

			try {
				cfr.fromJSON(data);
			} catch (JSONException e) {
				Log.v(TAG, "json marshaling failed");
			}

			int tId = cfr.getTransactionId();
			if (SAFTManager.getManager(mContext) != null)
				SAFTManager.getManager(mContext).cancelFile(tId);
			break;

		default:
			Log.v(TAG, "Wrong commandId");
			break;

		}

		return retBundle;
	}

}
