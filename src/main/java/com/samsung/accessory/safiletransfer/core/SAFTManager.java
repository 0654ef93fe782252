/*
 * Connects client apps to the two transfer agents. It is a single instance built on the
 * application context. It binds the receiving agent at construction and the sending agent on the
 * first send, queuing files until that binding completes. Offered files are announced with an
 * ACTION_FILE_REQUEST broadcast to the owning app, and the app's answers go back through
 * receiveFile and cancelFile. Agent events are turned into Bundles for the transaction's
 * ResultReceiver. Events that arrive before the receiver is registered are buffered in mUnheard
 * and replayed in order by registerCallback.
 */
package com.samsung.accessory.safiletransfer.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;

import com.samsung.accessory.safiletransfer.FTConsumerImpl;
import com.samsung.accessory.safiletransfer.FTProviderImpl;
import com.samsung.accessory.safiletransfer.FileEventCallback;
import com.samsung.accessory.safiletransfer.FileTransferConsumerAction;
import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.RemoteAgent;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Joins the client apps (through SAFTNative) and the file-transfer agents. A file offered by a
 * peer is announced to the app that owns the target agent with the broadcast ACTION_FILE_REQUEST;
 * the events of each transaction reach the ResultReceiver that the app registered for it, those
 * that came before it was registered once it is.
 */
public class SAFTManager implements FileEventCallback {

	private static final String TAG = "SAFTManager";

	/** Broadcast to the app that owns the agent a file is offered to. */
	public static final String ACTION_FILE_REQUEST = "com.samsung.accessory.safiletransfer.action.FILE_REQUEST";
	public static final String EXTRA_TRANSACTION_ID = "transId";
	public static final String EXTRA_FILE_NAME = "fileName";
	public static final String EXTRA_FILE_SIZE = "fileSize";
	public static final String EXTRA_PROGRESS = "progress";
	public static final String EXTRA_FILE_PATH = "path";
	public static final String EXTRA_REASON = "reason";
	public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

	/** Result codes of the app's ResultReceiver. */
	public static final int CALLBACK_PROGRESS = 1;
	public static final int CALLBACK_COMPLETE = 2;
	public static final int CALLBACK_ERROR = 3;

	/**
	 * Shared by both directions; the first id handed out is 1.
	 */
	private static final AtomicInteger sTransactionIds = new AtomicInteger();
	private static SAFTManager sManager;

	private final Context mContext;
	private FileTransferConsumerAction mConsumer;
	/**
	 * Guarded as a lock together with mUnheard, so buffering and replay cannot interleave.
	 */
	private final Map<Integer, ResultReceiver> mCallbacks = new ConcurrentHashMap<Integer, ResultReceiver>();
	/** Events of transactions whose app has not registered its ResultReceiver yet, in order. */
	private final Map<Integer, List<Pair<Integer, Bundle>>> mUnheard = new HashMap<Integer, List<Pair<Integer, Bundle>>>();
	/**
	 * Offers announced to an app and still open, keyed by transaction id; forget removes them when
	 * the transfer ends.
	 */
	private final Map<Integer, SetupRequest> mReceiving = new ConcurrentHashMap<Integer, SetupRequest>();
	/**
	 * Outgoing transfers by id; cancelFile checks this map before mReceiving.
	 */
	private final Map<Integer, SetupRequest> mSending = new ConcurrentHashMap<Integer, SetupRequest>();
	private FTProviderImpl mProvider;
	/** Files to send once the sending agent is bound. */
	private final List<SetupRequest> mPendingSends = new ArrayList<SetupRequest>();

	private final ServiceConnection mConsumerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Accepts the binder only if it is the consumer's own type, then registers this
			// manager for its events.
			if (service instanceof FTConsumerImpl.FtBinder) {
				mConsumer = ((FTConsumerImpl.FtBinder) service).getService();
				mConsumer.registerFileEventCallback(SAFTManager.this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mConsumer = null;
		}
	};

	private final ServiceConnection mProviderConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registers for events before publishing mProvider. Files queued while binding are
			// handed over in order under this object's lock, which sendFile also holds.
			if (service instanceof FTProviderImpl.ProviderBinder) {
				FTProviderImpl provider = ((FTProviderImpl.ProviderBinder) service).getService();
				provider.registerFileEventCallback(SAFTManager.this);
				synchronized (SAFTManager.this) {
					mProvider = provider;
					for (SetupRequest request : mPendingSends) {
						// The agent takes one file at a time; a queued file sent while another is
						// running is reported busy through onError.
						provider.sendFile(request);
					}
					mPendingSends.clear();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mProvider = null;
		}
	};

	private SAFTManager(Context context) {
		mContext = context;
		context.bindService(new Intent(context, FTConsumerImpl.class), mConsumerConnection,
				Context.BIND_AUTO_CREATE);
	}

	public static synchronized SAFTManager getManager(Context context) {
		if (sManager == null) {
			// Keeps the application context, so the singleton does not hold on to the caller's
			// Activity.
			sManager = new SAFTManager(context.getApplicationContext());
		}
		return sManager;
	}

	/**
	 * Transaction ids are unique within the process, whichever side a transfer is on.
	 */
	public static int newTransactionId() {
		return sTransactionIds.incrementAndGet();
	}

	/**
	 * Replays buffered events in their original order before returning. A null receiver is refused
	 * with false.
	 */
	public boolean registerCallback(int transId, ResultReceiver receiver) {
		if (receiver == null) {
			return false;
		}
		synchronized (mCallbacks) {
			mCallbacks.put(transId, receiver);
			List<Pair<Integer, Bundle>> events = mUnheard.remove(transId);
			if (events != null) {
				for (Pair<Integer, Bundle> event : events) {
					receiver.send(event.first, event.second);
				}
			}
		}
		return true;
	}

	/**
	 * Hands the file to the sending agent; the Bundle names the transaction, or the reason
	 * (ERROR_FILE_NOT_FOUND) when the source is not a file.
	 */
	public synchronized Bundle sendFile(String srcPath, String destPath, RemoteAgent remoteAgent) {
		Bundle result = new Bundle();
		// A missing, null or directory path gets only a reason in the Bundle, with no transaction
		// id.
		if (srcPath == null || !new File(srcPath).isFile()) {
			result.putInt(EXTRA_REASON, FileTransferUtil.ERROR_FILE_NOT_FOUND);
			return result;
		}
		File source = new File(srcPath);
		SetupRequest request = new SetupRequest(newTransactionId(), source.getName(), srcPath, destPath,
				source.length(), remoteAgent.getAccessoryId(), remoteAgent.getContainerId(),
				remoteAgent.getPeerId());
		mSending.put(request.getTransactionId(), request);
		result.putInt(EXTRA_TRANSACTION_ID, request.getTransactionId());
		if (mProvider != null) {
			mProvider.sendFile(request);
		} else {
			// Binds only when the queue is empty, so one bind covers every file sent before the
			// agent connects.
			if (mPendingSends.isEmpty()) {
				mContext.bindService(new Intent(mContext, FTProviderImpl.class), mProviderConnection,
						Context.BIND_AUTO_CREATE);
			}
			mPendingSends.add(request);
		}
		return result;
	}

	/**
	 * Tells the app that owns the target agent that a file is offered.
	 */
	public void onFileRequest(SetupRequest request, String packageName) {
		// Recorded before broadcasting, so an app that answers at once finds the transaction in
		// receiveFile.
		mReceiving.put(request.getTransactionId(), request);
		Intent intent = new Intent(ACTION_FILE_REQUEST);
		intent.setPackage(packageName);
		intent.putExtra(EXTRA_TRANSACTION_ID, request.getTransactionId());
		intent.putExtra(EXTRA_FILE_NAME, request.getFileName());
		intent.putExtra(EXTRA_FILE_SIZE, request.getFileSize());
		mContext.sendBroadcast(intent);
	}

	/**
	 * The app's answer to a file request; 0 once handed to the agent, -1 for an unknown
	 * transaction.
	 */
	public int receiveFile(int transId, String path, boolean accept) {
		// Answers the consumer's pending request. The id only has to be known here, and -1 also
		// covers an unbound consumer.
		if (mConsumer == null || !mReceiving.containsKey(transId)) {
			Log.w(TAG, "receiveFile: no pending request " + transId);
			return -1;
		}
		// Reason 0 when accepted; a refusal carries ERROR_USER_CANCELLED to the peer.
		mConsumer.confirmRequest(accept ? 0 : FileTransferUtil.ERROR_USER_CANCELLED, path, accept);
		return 0;
	}

	public void cancelFile(int transId) {
		SetupRequest sending = mSending.get(transId);
		// Outgoing transfers are checked first; if the sending agent is unbound, the lookup falls
		// through to incoming transfers.
		if (sending != null && mProvider != null) {
			mProvider.requestCancel(new CancelRequest(FileTransferUtil.ERROR_USER_CANCELLED, sending.getFileName()));
			return;
		}
		SetupRequest request = mReceiving.get(transId);
		if (request == null || mConsumer == null) {
			Log.w(TAG, "cancelFile: no transfer " + transId);
			return;
		}
		mConsumer.requestCancel(new CancelRequest(FileTransferUtil.ERROR_USER_CANCELLED, request.getFileName()));
	}

	@Override
	public void onProgressChanged(int transactionId, long progress) {
		Bundle data = new Bundle();
		data.putLong(EXTRA_PROGRESS, progress);
		notifyApp(transactionId, CALLBACK_PROGRESS, data);
	}

	@Override
	public void onTransferComplete(SetupRequest request) {
		Bundle data = new Bundle();
		data.putString(EXTRA_FILE_NAME, request.getFileName());
		data.putString(EXTRA_FILE_PATH, request.getDestinationFilePath());
		notifyApp(request.getTransactionId(), CALLBACK_COMPLETE, data);
		forget(request.getTransactionId());
	}

	@Override
	public void onError(int transactionId, CtrlResponse response) {
		Bundle data = new Bundle();
		data.putInt(EXTRA_REASON, response.getReason());
		data.putString(EXTRA_ERROR_MESSAGE, FileTransferUtil.getErrorMessage(response));
		notifyApp(transactionId, CALLBACK_ERROR, data);
		forget(transactionId);
	}

	/**
	 * The id is added to every Bundle. Without a receiver the event is kept in arrival order; for
	 * example, progress then completion replays as 1 then 2.
	 */
	private void notifyApp(int transactionId, int code, Bundle data) {
		data.putInt(EXTRA_TRANSACTION_ID, transactionId);
		synchronized (mCallbacks) {
			ResultReceiver receiver = mCallbacks.get(transactionId);
			if (receiver != null) {
				receiver.send(code, data);
			} else {
				Log.w(TAG, "No callback registered for transaction " + transactionId + ", event " + code + " kept");
				if (!mUnheard.containsKey(transactionId)) {
					mUnheard.put(transactionId, new ArrayList<Pair<Integer, Bundle>>());
				}
				mUnheard.get(transactionId).add(Pair.create(code, data));
			}
		}
	}

	/**
	 * Called on completion and on error; events already buffered in mUnheard stay there until the
	 * app registers.
	 */
	private void forget(int transactionId) {
		mCallbacks.remove(transactionId);
		mReceiving.remove(transactionId);
		mSending.remove(transactionId);
	}

	@Override
	public String toString() {
		return "SAFTManager: receiving " + mReceiving.keySet() + ", sending " + mSending.keySet() + ", callbacks " + mCallbacks.keySet() + "\n";
	}
}
