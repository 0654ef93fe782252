/*
 * Holds the shared constants of the file-transfer protocol and static helpers around them: command
 * id strings, timeouts, Handler message ids, transfer and locker state codes, and error codes. The
 * validate methods check that an incoming request or response names the same file as the current
 * SetupRequest. They treat a null setup as a late arrival and reject it. The sendMessage helpers
 * queue Handler messages or runnables. getNewFileName picks a temporary path for an incoming file.
 * getErrorMessage turns a failed CtrlResponse into text by joining a prefix chosen by its command
 * with the description of its reason code.
 */
package com.samsung.accessory.safiletransfer;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class provides the following functionalities
 * 
 * - Helps validating Request/Response
 * - NewFile name creation logic
 * - Store and provide all command Ids and messages.
 */
public class FileTransferUtil {

	private static final String LOG_TAG = "FileTransferUtil";

	// Setup Commands
	public static final String FT_SETUP_REQ = "filetransfer-setup-req";
	public static final String FT_SETUP_RSP = "filetransfer-setup-rsp";

	// Liveness Commands
	public static final String FT_APPALIVE_REQ = "filetransfer-appalive-req";
	public static final String FT_APPALIVE_RSP = "filetransfer-appalive-rsp";

	// Transfer complete commands
	public static final String FT_COMPLETE_REQ = "filetransfer-complete-req";
	public static final String FT_COMPLETE_RSP = "filetransfer-complete-rsp";

	// Cancel
	public static final String FT_CANCEL_REQ = "filetransfer-cancel-req";
	public static final String FT_CANCEL_RSP = "filetransfer-cancel-rsp";

	// Chunk send request
	public static final String FT_CHUNK_SEND = "filetransfer-chunk_send";

	// Error
	public static final String FT_SEND_ERROR = "filetransfer-send-error";

	// Progress Receive
	public static final String FT_PROGRESS_SEND = "filetransfer-receive-progress";

	// Timeouts
	public static final int FT_SETUP_TIMEOUT = 10 * 1000;
	/**
	 * Like FT_SETUP_TIMEOUT above, this is in milliseconds, so 10 * 1000 is ten seconds.
	 */
	public static final int FT_CTRL_TIMEOUT = 10 * 1000;

	// Liveness timeouts
	public static final int FT_SPALIVE_TIMEOUT = 17 * 1000;
	/**
	 * The two liveness timeouts differ: 17 seconds against 7 seconds, both given in milliseconds.
	 */
	public static final int FT_SCALIVE_TIMEOUT = 7 * 1000;

	// Message Ids
	public static final int MSG_FT_SETUP_REQ = 500;
	/**
	 * Message ids run one after another from 500 to 509, so each is distinct and can be told apart
	 * by a single switch on Message.what.
	 */
	public static final int MSG_FT_SETUP_RSP = 501;
	public static final int MSG_FT_COMPLETE_REQ = 502;
	public static final int MSG_FT_COMPLETE_RSP = 503;
	public static final int MSG_FT_APPALIVE_REQ = 504;
	public static final int MSG_FT_APPALIVE_RSP = 505;
	public static final int MSG_FT_CANCEL_REQ = 506;
	public static final int MSG_FT_CANCEL_RSP = 507;
	public static final int MSG_FT_PROGRESS_DATA = 508;
	public static final int MSG_FT_TRANSFER_COMPLETE = 509;

	// File Transfer states
	public static final int FT_DORMANT_STATE = 1;
	public static final int FT_SETUP_RECIEVED = 2;
	public static final int FT_SETUP_REQUESTED = 3;
	public static final int FT_SETUP_ACCEPTED = 4;
	public static final int FT_SETUP_REJECTED = 5;
	public static final int FT_TRANSFER_COMPLETE_RECEIVED = 6;
	public static final int FT_TRANSFER_COMPLETE_SENT = 7;
	public static final int FT_TRANSFER_COMPLETE_SENTCFMRCVD = 8;
	public static final int FT_TRANSFER_COMPLETE_RESPONDED = 9;
	public static final int FT_TRANSFER_CANCEL_SENTCFMRCVD = 10;
	public static final int FT_TRANSFER_CANCEL_RESPONDED = 11;
	public static final int FT_TRANSFER_CANCEL_SENT = 12;
	public static final int FT_TRANSFER_CANCEL_RECIEVED = 13;

	// File TRansfer Error Codes
	/**
	 * Unable to read or write to channel
	 */
	public static final int ERROR_CHANNEL_IO = 1;
	/**
	 * Unable to Read or Write the input or output file
	 */
	public static final int ERROR_FILE_IO = 2;

	/**
	 * UnSupported Command or unable to parse the command
	 */
	public static final int ERROR_CMD_DROPPED = 3;

	/**
	 * Failed to receive an expected command within the timeout period
	 */
	public static final int ERROR_ACTION_TIMEOUT = 4;
	/**
	 * Service connection failed or lost during the transfer progress
	 */
	public static final int ERROR_SERVICE_CONN_FAILED = 5;

	/**
	 * Invalid file name or File requested to send was not found
	 */
	public static final int ERROR_FILE_NOT_FOUND = 6;

	/**
	 * The custom Provider is Busy with other file transfers
	 */
	public static final int ERROR_PROVIDER_BUSY = 7;
	/**
	 * Remote peer agent is busy
	 */
	public static final int ERROR_PEER_AGENT_BUSY = 8;
	/**
	 * File Transfer was cancelled per the user's request.
	 */
	public static final int ERROR_USER_CANCELLED = 9;

	/**
	 * Service busy Error
	 */
	public static final int ERROR_FT_SERVICE_BUSY = 10;

	/**
	 * Destination does not have space to hold the file
	 */
	public static final int ERROR_FT_SPACE_NOT_AVAILABLE = 11;

	/*********************** Locker States *******************************************/
	public static final int LOCKER_DORMANT_STATE = 1;
	/**
	 * FT_ and LOCKER_ states reuse the same small integers; for example 2 is both
	 * FT_SETUP_RECIEVED and LOCKER_SETUP_REQUESTED. A stored state value only has meaning together
	 * with the group it came from.
	 */
	public static final int LOCKER_SETUP_REQUESTED = 2;
	public static final int LOCKER_SETUP_ACCEPTED = 3;
	public static final int LOCKER_SETUP_REJECTED = 4;
	public static final int LOCKER_SETUP_RECEIVED = 5;
	public static final int LOCKER_TRANSFER_CANCELLED = 6;
	public static final int LOCKER_TRANSFER_PROGRESS = 7;
	public static final int LOCKER_TRANSFER_COMPLETE = 8;

	
	
	public static final boolean validateSetupRequest(SetupRequest request) {
		return true;
	}

	/**
	 * A response matches only when a setup is pending and both carry exactly the same file name,
	 * compared with case. A null setup means no request is pending, so the response is logged as
	 * late and rejected. response must be non-null, since it is dereferenced on both paths.
	 */
	public static final boolean validateSetupResponse(CtrlResponse response,
			SetupRequest setup) {
		boolean valid = false;
		
		if(setup == null) {
			Log.w(LOG_TAG, "Response was received after request timed out." + "Response:"
					+ response.toString());
			
		} else if(response.getFileName().equals(setup.getFileName())) {			
			valid = true;
		}

		return valid;
	}
	
	
	/**
	 * Same matching rule as validateSetupResponse, applied to a cancel request: it is valid only
	 * if a setup exists and both name the same file.
	 */
	public static final boolean validateCancelRequest(CancelRequest cancel,
			SetupRequest setup) {
		boolean valid = false;

		if(setup == null) {
			Log.w(LOG_TAG, "Cancel request was received after request was dropped." + "Cancel Request:"
					+ cancel.toString());
		} else if(cancel.getFileName().equals(setup.getFileName())) {
			valid = true;
		}
		
		return valid;
	}


	
	/**
	 * Here equals is called on the setup's file name rather than the request's, so a null file
	 * name in the request yields false instead of an exception.
	 */
	public static final boolean validateCtrlRequest(CtrlRequest request,
			SetupRequest setup) {
		boolean valid = false;
		
		if(setup == null) {
			Log.w(LOG_TAG, "Request was received after request timed out." + "Request:"
					+ request.toString() + " Msg:" + request.getMsgId());
		} else if(setup.getFileName().equals(request.getFileName())) {
			valid = true;
		
		}	

		return valid;
	}

	
	/**
	 * Performs the same check as validateSetupResponse; the two differ only in their log text.
	 */
	public static final boolean validateCtrlResponse(CtrlResponse response,
			SetupRequest setup) {
		boolean valid = false;

		if (setup == null) {
			Log.w(LOG_TAG, "Response was received after request was dropped." + "Response:"
					+ response.toString());
		} else if(response.getFileName().equals(setup.getFileName())) {
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * obtainMessage takes a pooled Message already aimed at this handler, so sendMessage delivers
	 * it, with the bundle as its data, on that handler's thread.
	 */
	public static final void sendMessage(Handler handler, int messageId,
			Bundle bundle) {
		Message msg = handler.obtainMessage(messageId);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Queues a message with this id and no data to arrive after timeout milliseconds; for example
	 * FT_SETUP_TIMEOUT gives a ten-second delay.
	 */
	public static final void sendMessageDelayed(Handler handler, int messageId,
			long timeout) {
		Message msg = handler.obtainMessage(messageId);
		handler.sendMessageDelayed(msg, timeout);
	}

	/**
	 * Overload that posts a Runnable instead of a message id; it runs on the handler's thread
	 * after timeout milliseconds.
	 */
	public static final void sendMessageDelayed(Handler handler,
			Runnable runnable, long timeout) {
		handler.postDelayed(runnable, timeout);
	}

	/**
	 * Tries the caller's path first: destPath plus "_temp" is reused if it already exists, or
	 * created if not, and is returned as an absolute path when writable. Otherwise, including for
	 * a null or empty destPath, it builds a name in external storage without creating the file.
	 */
	static final String getNewFileName(String orgFileName, String destPath,
			String prefix) {
		String newFileName = null;

		if((destPath != null) && (destPath.length() > 0)) {
			File destFile = null;
			boolean created = false;
			// For example, destPath "/sdcard/a.jpg" is tried as "/sdcard/a.jpg_temp".
			destFile = new File(destPath + "_temp");

			if(destFile.exists()) {
				created = true;
			} else {
				try {
					// createNewFile returns false if the file appeared meanwhile. An IOException,
					// such as one for a missing parent directory, leaves created false and falls
					// through to the generated name.
					created = destFile.createNewFile();
				} catch(IOException e) {
					Log.e(LOG_TAG, "Unable to create user" + " specified file:" + destPath
							+ "_temp");
				}
			}
			
			if(created && destFile.canWrite()) {
				newFileName = destFile.getAbsolutePath();
				return newFileName;
			} else {
				Log.d(LOG_TAG, "File not created");
			}
			

		} 
		
		// Fall back to a generated name in external storage
		Log.d(LOG_TAG, "Creating auto generated file");
			
		File downloadDir = Environment.getExternalStorageDirectory();
		// The millisecond timestamp keeps names distinct across calls made in different
		// milliseconds; for example prefix "rcv" at time 1700 gives "rcv_1700".
		newFileName = prefix + "_" + System.currentTimeMillis();

		// orgFileName must be non-null on this path. Only the text after the last dot is kept:
		// "a.tar.gz" yields "gz", giving "<storage>/rcv_1700.gz_temp". A name without a dot gets
		// no extension.
		if(orgFileName.lastIndexOf(".") == -1) {
			Log.w(LOG_TAG, "No extension:" + orgFileName);

			newFileName = downloadDir.getAbsolutePath() + File.separator
					+ newFileName;
		} else {
			String extension = null;
			extension = orgFileName.substring(orgFileName.lastIndexOf(".") + 1);
			newFileName = downloadDir.getAbsolutePath() + File.separator
					+ newFileName + "." + extension;
		}

		// The suffix goes after the extension, so generated names end in _temp just as the
		// user-path case does.
		newFileName += "_temp";
		Log.d(LOG_TAG, "Generated File Name:" + newFileName);
		
		return newFileName;
	}

	/**
	 * getString throws JSONException when msgId is absent, so a missing id reaches the caller as
	 * that exception.
	 */
	static final String getMessageId(JSONObject json) throws JSONException {
		String msgId = json.getString("msgId");
		return msgId;
	}

	/**
	 * The prefix is chosen by the response's msgId, matched ignoring case; any other id logs a
	 * warning and uses the generic prefix. For example FT_CANCEL_RSP with reason 9 gives "Transfer
	 * Canceled User rejected the request".
	 */
	public static String getErrorMessage(CtrlResponse response){
		
		String message = null;
		if (response.getMsgId().equalsIgnoreCase(FT_SETUP_RSP)) {
			message = "Setup Failed ";
			message += getReasonDescription(response.getReason());
		} else if (response.getMsgId().equalsIgnoreCase(FT_CANCEL_RSP)) {
			message = "Transfer Canceled ";
			message += getReasonDescription(response.getReason());
		} else {
			Log.w(LOG_TAG, "Error message not resolved" + " for" + response.getMsgId());
			message = "Transfer Failed ";
			message += getReasonDescription(response.getReason());
		}
		
		return message;
	}
	
	/**
	 * Maps the ERROR_ codes 1 to 11 to short text. Any other reason, including 0, returns an empty
	 * string, which leaves only the prefix and its trailing space.
	 */
	private static String getReasonDescription(int reason) {
		String description = "";
		switch (reason) {
		case ERROR_ACTION_TIMEOUT:
			description = "Time out";
			break;

		case ERROR_CHANNEL_IO:
			description = "Data read/write failed";
			break;

		case ERROR_CMD_DROPPED:
			description = "Invalid command was dropped";
			break;

		case ERROR_FILE_IO:
			description = "File read/write failed";
			break;

		case ERROR_SERVICE_CONN_FAILED:
			description = "Connection lost";
			break;

		case ERROR_FILE_NOT_FOUND:
			description = "Invalid file requested";
			break;

		case ERROR_PROVIDER_BUSY:
			description = "Provider is busy";
			break;

		case ERROR_PEER_AGENT_BUSY:
			description = "Consumer is busy";
			break;
		case ERROR_USER_CANCELLED:
			description = "User rejected the request";
			break;
		case ERROR_FT_SERVICE_BUSY:
			description = "File Transfer service is busy.";
			break;
		case ERROR_FT_SPACE_NOT_AVAILABLE:
			description = "Space not available";
			break;

		default:
			break;
		}

		return description;
	}

	
}
