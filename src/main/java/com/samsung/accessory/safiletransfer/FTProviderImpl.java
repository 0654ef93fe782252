/*
 * Sends one file at a time to a file-transfer peer on the accessory named by the request. sendFile
 * either reuses the open socket for that accessory or searches for peers and connects. On
 * connecting it creates a worker thread with an EventHandler and a CommandManager. It then offers
 * the file with a setup request. Once the peer accepts, the file goes out in chunks on the data
 * channel. Each chunk is queued as a message, so incoming commands are handled between chunks.
 * finish ends every outcome: it resets the state, closes the file, and releases the wake lock. It
 * then reports onTransferComplete or onError to the registered callback.
 */
package com.samsung.accessory.safiletransfer;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;
import com.samsung.android.sdk.accessory.SAManagerAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Sending side of a file transfer, the counterpart of FTConsumerImpl: it finds the file-transfer
 * peer on the accessory a file is meant for, connects, offers the file and sends it in chunks on
 * the data channel. Progress, completion and errors are reported through FileEventCallback.
 */
public class FTProviderImpl extends SAManagerAgent {
	/**
	 * Shared with the CommandManager, which moves it through the setup and completion states.
	 */
	public CurrentState mCurrentState;
	private static final String LOG_TAG = "FileTransferProvider";

	private FileEventCallback mFileEventCallback;
	/**
	 * Commands travel on channel 100 and file chunks on 101; only the command channel is read.
	 */
	private static final int CHANNEL_ID_COMMAND = 100,
			CHANNEL_ID_DATA = 101;
	/**
	 * File bytes per chunk; with its header byte a chunk is larger than one SSDU, so the socket
	 * fragments it.
	 */
	private static final int CHUNK_SIZE = 64 * 1024;

	/**
	 * Null when no peer is connected. It survives a finished transfer, so a later sendFile to the
	 * same accessory reuses it.
	 */
	private SAFTProviderConnection mConnectionHelper;
	private ProviderBinder mBinder = new ProviderBinder();
	private CommandManager mCommandManager;
	/**
	 * Non-null exactly while a transfer is in progress; finish clears it, and the handler ignores
	 * messages while it is null.
	 */
	private SetupRequest mCurrentRequest;
	private InputStream mFileStream;
	/**
	 * Bound to a worker thread created for each connection, so chunks and commands run in one
	 * order on one thread.
	 */
	private EventHandler mEventHandler;
	/**
	 * Set while a connection request is outstanding, so a second search response does not connect
	 * again.
	 */
	private boolean mConnecting;
	/**
	 * A partial wake lock, held from startSending to finish, keeps the CPU running while chunks
	 * are sent.
	 */
	private PowerManager.WakeLock wakeLock;

	private static final int MSG_SEND_FAILED = 1;

	public FTProviderImpl() {
		super("FileTransferHelperProvider", SAFTProviderConnection.class);
	}

	@Override
	public void onCreate() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FTProvider");
		mCurrentState = new CurrentState();
		mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
		super.onCreate();
	}

	class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages queued before finish, such as a pending chunk, are dropped here once the
			// transfer has ended.
			if (mCurrentRequest == null) {
				Log.w(LOG_TAG, "No transfer for message " + msg.what);
			} else if (msg.what == FileTransferUtil.MSG_FT_SETUP_RSP) {
				if (ResultStatus.fromInt(msg.arg1) == ResultStatus.RESULT_SCCESS) {
					// The peer accepted the offer, so sending starts; a refusal ends the transfer
					// with the peer's reason from arg2.
					startSending();
				} else {
					finish(new CtrlResponse(FileTransferUtil.FT_SETUP_RSP, ResultStatus.RESULT_FAILURE,
							msg.arg2, mCurrentRequest.getFileName()));
				}
			} else if (msg.what == FTConsumerImpl.MSG_SEND_NEXT_CHUNK) {
				sendNextChunk();
			} else if (msg.what == FileTransferUtil.MSG_FT_PROGRESS_DATA) {
				mFileEventCallback.onProgressChanged(mCurrentRequest.getTransactionId(),
						msg.getData().getLong("progress"));
			} else if (msg.what == FileTransferUtil.MSG_FT_COMPLETE_REQ) {
				// The receiver's completion request is the only success path; CommandManager has
				// already answered it.
				finish(null);
			} else if (msg.what == FileTransferUtil.MSG_FT_CANCEL_REQ) {
				finish(new CtrlResponse(FileTransferUtil.FT_CANCEL_RSP, ResultStatus.RESULT_SCCESS,
						msg.arg1, mCurrentRequest.getFileName()));
			} else if (msg.what == FileTransferUtil.MSG_FT_CANCEL_RSP) {
				finish(new CtrlResponse(FileTransferUtil.FT_CANCEL_RSP, ResultStatus.fromInt(msg.arg1),
						msg.arg2, mCurrentRequest.getFileName()));
			} else if (msg.what == MSG_SEND_FAILED) {
				// Posted both by CommandManager for a failed command and by sendNextChunk for a
				// failed chunk.
				finish(new CtrlResponse(FileTransferUtil.FT_SEND_ERROR, ResultStatus.RESULT_FAILURE,
						FileTransferUtil.ERROR_CHANNEL_IO, mCurrentRequest.getFileName()));
			} else {
				super.handleMessage(msg);
			}
		}
	}

	public class SAFTProviderConnection extends SASocket {

		public SAFTProviderConnection() {
			super(SAFTProviderConnection.class.getName());
		}

		@Override
		public void onError(int channelId, String message, int errorCode) {
			Log.e(LOG_TAG, "Channel error channelId:" + channelId
					+ " Message:" + message + " code:" + errorCode);
		}

		@Override
		public void onReceive(int channelId, byte[] data) {
			// Nothing but commands is expected from the receiver.
			if (channelId == CHANNEL_ID_COMMAND) {
				mCommandManager.handleIncomingCommand(data);
			}
		}

		@Override
		protected void onServiceConnectionLost(int errorCode) {
			// Clears the socket so sendOn fails fast, stops the alive timers, and ends the worker
			// thread. Any running transfer is then reported as a lost connection.
			Log.v(LOG_TAG, "Service Connection Closed, code " + errorCode);
			mConnectionHelper = null;
			mCommandManager.cleanup();
			mEventHandler.getLooper().quit();
			if (mCurrentRequest != null) {
				finish(new CtrlResponse(FileTransferUtil.FT_CANCEL_RSP, ResultStatus.RESULT_FAILURE,
						FileTransferUtil.ERROR_SERVICE_CONN_FAILED, mCurrentRequest.getFileName()));
			}
		}
	}

	public class ProviderBinder extends Binder {
		public FTProviderImpl getService() {
			return FTProviderImpl.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void registerFileEventCallback(FileEventCallback callback) {
		mFileEventCallback = callback;
	}

	/**
	 * Sends the file that the request names to the peer of its accessory; one file at a time.
	 */
	public synchronized void sendFile(SetupRequest request) {
		if (mCurrentRequest != null) {
			Log.v(LOG_TAG, "sendFile: busy with " + mCurrentRequest.getFileName());
			// The new request is rejected while another transfer is running, and the running one
			// is left untouched.
			mFileEventCallback.onError(request.getTransactionId(), new CtrlResponse(FileTransferUtil.FT_SETUP_RSP,
					ResultStatus.RESULT_FAILURE, FileTransferUtil.ERROR_FT_SERVICE_BUSY, request.getFileName()));
			return;
		}
		mCurrentRequest = request;
		SAFTProviderConnection connection = mConnectionHelper;
		// Reuse applies only when the open socket's peer is on the requested accessory; otherwise
		// a new peer search starts.
		if (connection != null
				&& connection.getConnectedPeerAgent().getAccessoryId() == request.getAccessoryId()) {
			// Posted to the worker, so the setup request is ordered with the commands and chunks
			// that thread handles.
			mEventHandler.post(new Runnable() {
				@Override
				public void run() {
					mCommandManager.sendSetupRequest(mCurrentRequest);
				}
			});
		} else {
			findPeerAgents();
		}
	}

	/**
	 * The app cancels the running transfer; the peer's answer ends it.
	 */
	public synchronized void requestCancel(final CancelRequest cancelRequest) {
		if (mCurrentRequest == null) {
			return;
		}
		// With no connection there is no peer to ask, so the cancel completes at once with the
		// app's reason.
		if (mEventHandler == null || mConnectionHelper == null) {
			finish(new CtrlResponse(FileTransferUtil.FT_CANCEL_RSP, ResultStatus.RESULT_SCCESS,
					cancelRequest.getReason(), cancelRequest.getFileName()));
			return;
		}
		mEventHandler.post(new Runnable() {
			@Override
			public void run() {
				// Drops the queued chunk so no more data follows the cancel. The transfer ends
				// when the peer's FT_CANCEL_RSP or FT_CANCEL_REQ arrives.
				mEventHandler.removeMessages(FTConsumerImpl.MSG_SEND_NEXT_CHUNK);
				mCommandManager.sendCancelRequest(cancelRequest);
			}
		});
	}

	/**
	 * Connects to the first peer on the request's accessory; without one the transfer ends.
	 */
	@Override
	protected void onFindPeerAgentsResponse(List<SAPeerAgent> peerAgents, int result) {
		// Taken once into a local, since finish may clear the field during this method.
		SetupRequest request = mCurrentRequest;
		if (request == null || mConnecting) {
			return;
		}
		for (SAPeerAgent peerAgent : peerAgents) {
			if (peerAgent.getAccessoryId() == request.getAccessoryId()) {
				mConnecting = true;
				requestServiceConnection(peerAgent);
				return;
			}
		}
		Log.e(LOG_TAG, "onFindPeerAgentsResponse: no file-transfer peer on accessory "
				+ request.getAccessoryId() + ", result " + result);
		finish(new CtrlResponse(FileTransferUtil.FT_SETUP_RSP, ResultStatus.RESULT_FAILURE,
				FileTransferUtil.ERROR_SERVICE_CONN_FAILED, request.getFileName()));
	}

	@Override
	protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
		// The peers of a search are taken together in onFindPeerAgentsResponse.
	}

	@Override
	protected void onServiceConnectionResponse(SASocket connHelper, int result) {
		// Cleared before any check, so a failed attempt does not block the next search response.
		mConnecting = false;
		if (mCurrentRequest == null) {
			return;
		}
		if (result != 0 || connHelper == null) {
			Log.e(LOG_TAG, "onServiceConnectionResponse: connection failed, result " + result);
			finish(new CtrlResponse(FileTransferUtil.FT_SETUP_RSP, ResultStatus.RESULT_FAILURE,
					FileTransferUtil.ERROR_SERVICE_CONN_FAILED, mCurrentRequest.getFileName()));
			return;
		}
		mConnectionHelper = (SAFTProviderConnection) connHelper;
		// A fresh thread for each connection; onServiceConnectionLost quits its looper.
		final HandlerThread worker = new HandlerThread("fileTransferSender");
		worker.start();
		mEventHandler = new EventHandler(worker.getLooper());
		mCommandManager = new CommandManager(new ChannelWriter() {
			@Override
			public boolean write(byte[] arr) {
				return sendOn(CHANNEL_ID_COMMAND, arr);
			}
		}, mEventHandler, CommandManager.FileTransferServiceRole.SENDER, mCurrentState);
		// Runs on the callback thread; the worker has no messages yet, so nothing can interleave.
		mCommandManager.sendSetupRequest(mCurrentRequest);
	}

	/**
	 * Returns false, never throws, when there is no socket or the send fails; each caller decides
	 * how to report it.
	 */
	private boolean sendOn(int channelId, byte[] data) {
		SAFTProviderConnection connection = mConnectionHelper;
		if (connection == null) {
			Log.v(LOG_TAG, "no active socket to send on");
			return false;
		}
		try {
			connection.send(channelId, data);
			return true;
		} catch (IOException e) {
			Log.v(LOG_TAG, "Error on channel " + channelId);
			return false;
		}
	}

	private void startSending() {
		try {
			// The file is opened before the wake lock is taken, so a missing file ends the
			// transfer without holding the lock.
			mFileStream = new FileInputStream(mCurrentRequest.getSourceFilePath());
		} catch (IOException e) {
			finish(new CtrlResponse(FileTransferUtil.FT_SEND_ERROR, ResultStatus.RESULT_FAILURE,
					FileTransferUtil.ERROR_FILE_IO, mCurrentRequest.getFileName()));
			return;
		}
		wakeLock.acquire();
		mCurrentState.setState(FileTransferUtil.FT_SETUP_ACCEPTED);
		mEventHandler.sendEmptyMessage(FTConsumerImpl.MSG_SEND_NEXT_CHUNK);
	}

	/**
	 * Sends one chunk (header byte 1, then file bytes) and schedules the next, so that commands
	 * are handled between chunks.
	 */
	private void sendNextChunk() {
		// One spare byte at the front holds the header value 1. For example, a 150000-byte file
		// reads 65536, 65536 and 18928 bytes. The chunks sent are 65537, 65537 and 18929 bytes
		// long, and the fourth read returns -1.
		byte[] chunk = new byte[CHUNK_SIZE + 1];
		chunk[0] = 1;
		int read;
		try {
			read = mFileStream.read(chunk, 1, CHUNK_SIZE);
		} catch (IOException e) {
			// -2 marks a read failure apart from -1, the end of the file.
			read = -2;
		}
		// At the end of the file the sender sends no completion of its own. It waits for the
		// receiver's FT_COMPLETE_REQ, which arrives as MSG_FT_COMPLETE_REQ.
		if (read == -1) {
			Log.v(LOG_TAG, "All chunks sent for " + mCurrentRequest.getFileName());
			return;
		}
		if (read < 0) {
			finish(new CtrlResponse(FileTransferUtil.FT_SEND_ERROR, ResultStatus.RESULT_FAILURE,
					FileTransferUtil.ERROR_FILE_IO, mCurrentRequest.getFileName()));
		} else if (!sendOn(CHANNEL_ID_DATA, Arrays.copyOf(chunk, read + 1))) {
			// Routed through the handler, so the failure reaches finish in the same branch as a
			// CommandManager send failure.
			mEventHandler.sendEmptyMessage(MSG_SEND_FAILED);
		} else {
			// The next chunk is queued behind any commands that are already waiting, so commands
			// are handled between chunks.
			mEventHandler.sendEmptyMessage(FTConsumerImpl.MSG_SEND_NEXT_CHUNK);
		}
	}

	/**
	 * Ends the current transfer: completed when response is null, else failed with it.
	 */
	private synchronized void finish(CtrlResponse response) {
		// The request is cleared first, so messages still queued see no transfer; a second call
		// tidies up again but reports nothing.
		SetupRequest request = mCurrentRequest;
		mCurrentRequest = null;
		mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
		if (mEventHandler != null) {
			mEventHandler.removeMessages(FTConsumerImpl.MSG_SEND_NEXT_CHUNK);
		}
		if (mFileStream != null) {
			try {
				mFileStream.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "close failed", e);
			}
			mFileStream = null;
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (request == null) {
			return;
		}
		// The callback comes last, after all cleanup, so a callback that calls sendFile finds the
		// agent idle.
		if (response == null) {
			mFileEventCallback.onTransferComplete(request);
		} else {
			mFileEventCallback.onError(request.getTransactionId(), response);
		}
	}
}
