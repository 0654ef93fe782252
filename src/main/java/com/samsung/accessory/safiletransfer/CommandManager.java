/*
 * Carries the file-transfer protocol on the command channel for either role. handleIncomingCommand
 * decodes each JSON command from the peer. Some commands get an answer written straight back;
 * others become a Message on the agent's handler, with the result ordinal or reason in arg1 and
 * arg2, or with a Bundle. The send* and confirmSetup methods build the outgoing commands, and they
 * update the CurrentState shared with the agent before anything is written. Once a setup is
 * accepted, the receiver starts an alive cycle. It requests, arms a timeout, and re-arms on each
 * answer until stopAliveTimers ends it.
 */
package com.samsung.accessory.safiletransfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.accessory.safiletransfer.core.SAFTManager;
import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.ProgressResponse;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file-transfer protocol on the command channel. Commands are JSON objects named by "msgId"
 * (FileTransferUtil's FT_* names); what the peer sends is posted to the agent's handler with
 * FileTransferUtil's message ids, and what the peer asks of this side is answered here. While a
 * transfer runs, the receiver asks the sender every FT_SCALIVE_TIMEOUT whether it is alive and
 * gives up after FT_CTRL_TIMEOUT without an answer.
 */
public class CommandManager {

	private static final String LOG_TAG = "FileTransfer/CommandManager";

	/**
	 * Value 1 matches the agents' own MSG_SEND_FAILED, so a failed write lands in the agent's
	 * send-failure branch.
	 */
	private static final int MSG_SEND_FAILED = 1;
	/**
	 * Queued FT_CTRL_TIMEOUT after each alive request; it reaches the agent's handler only if no
	 * FT_APPALIVE_RSP removes it first.
	 */
	private static final int ALIVE_CTRL_TIMEOUT_CALLBACK = 4;

	public enum FileTransferServiceRole {
		SENDER, RECEIVER
	}

	private final ChannelWriter mWriter;
	private final Handler mHandler;
	private final FileTransferServiceRole mRole;
	private final CurrentState mCurrentState;
	/** The setup request received last, answered by confirmSetup. */
	private SetupRequest mSetupRequest;
	/** The file of the transfer in progress. */
	private String mFileName;
	/** Whether the receiver is asking the sender whether it is alive. */
	private volatile boolean mAlive;

	/**
	 * Arms the timeout before writing the request, so even an immediate reply finds a timeout to
	 * remove.
	 */
	private final Runnable mAliveRequest = new Runnable() {
		@Override
		public void run() {
			FileTransferUtil.sendMessageDelayed(mHandler, ALIVE_CTRL_TIMEOUT_CALLBACK,
					FileTransferUtil.FT_CTRL_TIMEOUT);
			try {
				send(new CtrlRequest(FileTransferUtil.FT_APPALIVE_REQ, mFileName).toJson());
			} catch (JSONException e) {
				Log.e(LOG_TAG, "App-alive request not sent", e);
			}
		}
	};

	public CommandManager(ChannelWriter writer, Handler handler, FileTransferServiceRole role,
			CurrentState state) {
		mWriter = writer;
		mHandler = handler;
		mRole = role;
		mCurrentState = state;
	}

	/**
	 * Decodes the bytes as UTF-8 JSON and dispatches on msgId. Text that does not parse, or an
	 * unknown msgId, is logged and dropped without any reply.
	 */
	public void handleIncomingCommand(byte[] command) {
		try {
			JSONObject json = new JSONObject(new String(command, StandardCharsets.UTF_8));
			String msgId = FileTransferUtil.getMessageId(json);
			Log.d(LOG_TAG, mRole + " received " + msgId);
			if (FileTransferUtil.FT_SETUP_RSP.equals(msgId)) {
				CtrlResponse response = new CtrlResponse();
				response.fromJson(json);
				// The agent turns arg1 back into a ResultStatus with fromInt; arg2 carries the
				// peer's reason code.
				post(FileTransferUtil.MSG_FT_SETUP_RSP, response.getResult().ordinal(), response.getReason());
			} else if (FileTransferUtil.FT_PROGRESS_SEND.equals(msgId)) {
				ProgressResponse progress = new ProgressResponse();
				progress.fromJson(json);
				Bundle data = new Bundle();
				data.putLong("progress", progress.getProgress());
				FileTransferUtil.sendMessage(mHandler, FileTransferUtil.MSG_FT_PROGRESS_DATA, data);
			} else if (FileTransferUtil.FT_COMPLETE_REQ.equals(msgId)) {
				CtrlRequest request = new CtrlRequest();
				request.fromJson(json);
				// The state moves before the reply is written, so the agent already sees the
				// transfer as complete when MSG_FT_COMPLETE_REQ arrives.
				mCurrentState.setState(FileTransferUtil.FT_TRANSFER_COMPLETE_RESPONDED);
				send(new CtrlResponse(FileTransferUtil.FT_COMPLETE_RSP, ResultStatus.RESULT_SCCESS, 0,
						request.getFileName()).toJson());
				post(FileTransferUtil.MSG_FT_COMPLETE_REQ, 0, 0);
			} else if (FileTransferUtil.FT_SETUP_REQ.equals(msgId)) {
				SetupRequest request = new SetupRequest();
				request.fromJson(json);
				// Whatever id the peer sent is replaced by a local one, so ids stay unique in this
				// process across both directions.
				request.setTransactionId(SAFTManager.newTransactionId());
				mSetupRequest = request;
				Bundle data = new Bundle();
				data.putParcelable("setupRequest", request);
				FileTransferUtil.sendMessage(mHandler, FileTransferUtil.MSG_FT_SETUP_REQ, data);
			} else if (FileTransferUtil.FT_CANCEL_REQ.equals(msgId)) {
				CancelRequest request = new CancelRequest();
				request.fromJson(json);
				// Timers stop before the answer, so no alive timeout fires for a transfer the peer
				// has cancelled.
				stopAliveTimers();
				send(new CtrlResponse(FileTransferUtil.FT_CANCEL_RSP, ResultStatus.RESULT_SCCESS,
						request.getReason(), request.getFileName()).toJson());
				// Here arg1 is the peer's reason, not a result, and arg2 is unused.
				post(FileTransferUtil.MSG_FT_CANCEL_REQ, request.getReason(), 0);
			} else if (FileTransferUtil.FT_CANCEL_RSP.equals(msgId)) {
				CtrlResponse response = new CtrlResponse();
				response.fromJson(json);
				stopAliveTimers();
				post(FileTransferUtil.MSG_FT_CANCEL_RSP, response.getResult().ordinal(), response.getReason());
			} else if (FileTransferUtil.FT_COMPLETE_RSP.equals(msgId)) {
				CtrlResponse response = new CtrlResponse();
				response.fromJson(json);
				mCurrentState.setState(FileTransferUtil.FT_TRANSFER_COMPLETE_SENTCFMRCVD);
				post(FileTransferUtil.MSG_FT_COMPLETE_RSP, response.getResult().ordinal(), response.getReason());
			} else if (FileTransferUtil.FT_APPALIVE_REQ.equals(msgId)) {
				CtrlRequest request = new CtrlRequest();
				request.fromJson(json);
				send(new CtrlResponse(FileTransferUtil.FT_APPALIVE_RSP, ResultStatus.RESULT_SCCESS, 0,
						request.getFileName()).toJson());
			} else if (FileTransferUtil.FT_APPALIVE_RSP.equals(msgId)) {
				// Once stopAliveTimers has cleared mAlive, a late answer does not restart the
				// cycle.
				if (mAlive) {
					mHandler.removeMessages(ALIVE_CTRL_TIMEOUT_CALLBACK);
					mHandler.postDelayed(mAliveRequest, FileTransferUtil.FT_SCALIVE_TIMEOUT);
				}
			} else {
				Log.w(LOG_TAG, "Dropped unsupported command " + msgId);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Dropped a command that could not be parsed", e);
		}
	}

	/**
	 * Offers the file to the receiver (sender role).
	 */
	public void sendSetupRequest(SetupRequest request) {
		// Keeps the request and file name so a later completion request can name the file.
		mSetupRequest = request;
		mFileName = request.getFileName();
		// The state is set before the write, so a reply that comes back at once finds
		// FT_SETUP_REQUESTED.
		mCurrentState.setState(FileTransferUtil.FT_SETUP_REQUESTED);
		try {
			send(request.toJson());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Setup request not sent", e);
		}
	}

	/**
	 * Answers the last setup request; returns whether the answer was sent.
	 */
	public boolean confirmSetup(int reason, boolean accept) {
		// The state moves first: the peer may act on the answer at once.
		if (accept) {
			// Requires that an FT_SETUP_REQ has arrived first; mSetupRequest is only set by that
			// branch or by sendSetupRequest.
			mFileName = mSetupRequest.getFileName();
			mCurrentState.setState(FileTransferUtil.FT_SETUP_ACCEPTED);
		} else {
			mCurrentState.setState(FileTransferUtil.FT_SETUP_REJECTED);
		}
		boolean sent = false;
		try {
			// Uses write rather than send, so a failure goes back to the caller as false instead
			// of posting MSG_SEND_FAILED.
			sent = write(new CtrlResponse(FileTransferUtil.FT_SETUP_RSP,
					accept ? ResultStatus.RESULT_SCCESS : ResultStatus.RESULT_FAILURE, reason,
					mSetupRequest.getFileName()).toJson());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Setup response not sent", e);
		}
		// The alive cycle starts only for an accepted setup whose answer actually went out. The
		// first request goes FT_SCALIVE_TIMEOUT later.
		if (accept && sent) {
			mAlive = true;
			mHandler.postDelayed(mAliveRequest, FileTransferUtil.FT_SCALIVE_TIMEOUT);
		}
		return sent;
	}

	public void sendCancelRequest(CancelRequest request) {
		// Timers stop before the cancel is written, so the cancel cannot be followed by an alive
		// timeout.
		stopAliveTimers();
		try {
			send(request.toJson());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cancel request not sent", e);
		}
	}

	public void sendProgressToSender(long progress) {
		try {
			send(new ProgressResponse(progress).toJson());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Progress not sent", e);
		}
	}

	public void sendCompletionRequest() {
		// The transfer is over on this side, so the alive cycle stops before the completion
		// request goes out.
		stopAliveTimers();
		mCurrentState.setState(FileTransferUtil.FT_TRANSFER_COMPLETE_SENT);
		try {
			send(new CtrlRequest(FileTransferUtil.FT_COMPLETE_REQ, mFileName).toJson());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Completion request not sent", e);
		}
	}

	/**
	 * Stops the timers; the handler may already be gone with its looper.
	 */
	public void cleanup() {
		stopAliveTimers();
	}

	private void stopAliveTimers() {
		// Clearing mAlive blocks late replies from re-arming; both removals drop a queued request
		// and a queued timeout.
		mAlive = false;
		mHandler.removeCallbacks(mAliveRequest);
		mHandler.removeMessages(ALIVE_CTRL_TIMEOUT_CALLBACK);
	}

	private void post(int what, int arg1, int arg2) {
		Message msg = mHandler.obtainMessage(what, arg1, arg2);
		mHandler.sendMessage(msg);
	}

	private boolean write(JSONObject command) {
		return mWriter.write(command.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes a command; a command that cannot be written is reported to the agent.
	 */
	private void send(JSONObject command) {
		// A failed write is only signalled to the agent; the command is not retried.
		if (!write(command)) {
			FileTransferUtil.sendMessage(mHandler, MSG_SEND_FAILED, null);
		}
	}

	@Override
	public String toString() {
		return "CommandManager[" + mRole + ", state " + mCurrentState.getState() + ", file " + mFileName + "]\n";
	}
}
