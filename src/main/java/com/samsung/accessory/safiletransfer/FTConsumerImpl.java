/*
 * Receives files from a peer over a socket with two channels, taking commands on channel 100 and
 * file chunks on channel 101. Incoming commands go to a CommandManager, which is built with the
 * worker EventHandler and the shared CurrentState. The handler's messages drive setup, progress,
 * completion, cancel and timeout handling, and results go to the registered FileEventCallback. A
 * setup request is checked for a running transfer and for free space, then handed to the manager
 * with the peer's package name. The transfer starts only when confirmRequest accepts it. The
 * connection must come first, because onServiceConnectionResponse builds the command writer,
 * worker handler and CommandManager.
 */
package com.samsung.accessory.safiletransfer;

import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import com.samsung.accessory.safiletransfer.core.SAFTManager;
import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;
import com.samsung.android.sdk.accessory.SAManagerAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a bound service: onBind returns an FtBinder, whose getService hands callers this
 * instance as a FileTransferConsumerAction.
 */
public class FTConsumerImpl extends SAManagerAgent implements
		FileTransferConsumerAction {
	/**
	 * The same CurrentState object is passed to every CommandManager, so the state values set here
	 * and in that class are shared.
	 */
	public CurrentState mCurrentState;
	/**
	 * A copy of the request accepted for processing. It is not cleared when mCurrentRequest is, so
	 * the connection-lost and completion reports can still name the transfer after the live
	 * request is gone.
	 */
	private SetupRequest initialRequest;
	private static final String LOG_TAG = "FileTransferConsumer";
	
	private FileEventCallback mFileEventCallback;
	/**
	 * One channel for commands and other channel for data being transferred.
	 */
	private static final int CHANNEL_ID_COMMAND = 100,
			CHANNEL_ID_DATA = 101;

	/**
	 * Becomes true only after a successful connection response and is cleared on connection loss;
	 * requestCancel and confirmRequest check it before using the socket.
	 */
	private boolean mConnected = false;
	private SAFTConsumerConnection mConnectionHelper;
	private FtBinder mBinder = new FtBinder();
	private ChannelWriter mCommandChannelWriter;
	private CommandManager mCommandManager;
	private BinaryDataReceiver mBinaryDataReceiver;
	/**
	 * Non-null while a transfer is being set up or received; any further setup request is answered
	 * as busy until it is cleared.
	 */
	private SetupRequest mCurrentRequest;
	private EventHandler mEventHandler;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	/**
	 * Caches package names by peer id. It is cleared on destroy and on connection loss, so a new
	 * link looks names up again.
	 */
	private ConcurrentHashMap<String, String> mUsedPackageNames;

	private static final int MSG_CANCEL_TRANSFER = 2;
	private static final int MSG_PEER_CANCEL_TRANSFER = FileTransferUtil.MSG_FT_CANCEL_REQ;
	private static final int MSG_PROGRESS_DATA = FileTransferUtil.MSG_FT_PROGRESS_DATA;
	private static final int MSG_COMPLETION_RESPONSE = FileTransferUtil.MSG_FT_COMPLETE_RSP;
	private static final int MSG_CANCEL_RESPONSE = FileTransferUtil.MSG_FT_CANCEL_RSP;
	private static final int MSG_SETUP_REQUEST = FileTransferUtil.MSG_FT_SETUP_REQ;
	private static final int MSG_RECEIVE_COMPLETE = FileTransferUtil.MSG_FT_TRANSFER_COMPLETE;

	private static final int ALIVE_CTRL_TIMEOUT_CALLBACK = 4;
	static final int MSG_SEND_NEXT_CHUNK = 100;
	private static final int MSG_SEND_FAILED = 1;

	public FTConsumerImpl() {
		super("FileTransferHelperConsumer", SAFTConsumerConnection.class);
		Log.d(LOG_TAG, "Created file transfer helper instance");
	}

	@Override
	public void onCreate() {
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (powerManager != null){
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FTCore");
		}
		mCurrentState = new CurrentState();
		// The dormant state is the idle state the class returns to after every finished, cancelled
		// or lost transfer.
		mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
		mUsedPackageNames = new ConcurrentHashMap<String, String>();
		super.onCreate();
		// SAFTManager binds this agent and registers as its FileEventCallback before any request.
		SAFTManager.getManager(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The worker looper is stopped so its thread ends with the service. Neither exists before
		// a connection, and the looper is already gone after a lost one.
		if (mEventHandler != null) {
			mEventHandler.getLooper().quit();
		}
		if (mCommandManager != null) {
			mCommandManager.cleanup();
		}
		mUsedPackageNames.clear();
	}

	/**
	 * Runs on the fileTransferWorker thread created in initializeComponents and dispatches on
	 * msg.what; codes it does not know fall through to Handler's default.
	 */
	class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// A send failure is reported with the channel I/O reason. The request and state are
			// left as they are.
			if (msg.what == MSG_SEND_FAILED) {
				if (mCurrentRequest != null) {
					mFileEventCallback.onError(
							mCurrentRequest.getTransactionId(),
							new CtrlResponse(
									"filetransfer-send-error",
									ResultStatus.RESULT_FAILURE,
									FileTransferUtil.ERROR_CHANNEL_IO, mCurrentRequest
										.getFileName()));
				}else { 
					Log.e(LOG_TAG, "mCurrentRequest is null");
				}
			} else if (msg.what == MSG_CANCEL_TRANSFER) {
				if (mCurrentRequest != null) {
					CtrlResponse response = new CtrlResponse(
							"filetransfer-chunk_send",
							ResultStatus.RESULT_FAILURE, msg.what, mCurrentRequest.getFileName());
					mConnectionHelper.registerResponse(response);

					CancelRequest cancelRequest = new CancelRequest(msg.what,
							mCurrentRequest.getFileName());
					requestCancel(cancelRequest);
				}else { 
					Log.e(LOG_TAG, "mCurrentRequest is null");
				}
			} else if (msg.what == MSG_PROGRESS_DATA) {
				// Progress comes in the message bundle under the key "progress", not in arg1 or
				// arg2.
				long progress = msg.getData().getLong("progress");
				handleProgressData(progress);
			} else if (msg.what == MSG_RECEIVE_COMPLETE) {
				handleReceiveComplete();
			} else if (msg.what == MSG_PEER_CANCEL_TRANSFER) {
				if (mCurrentRequest != null) {
					// For a peer cancel, arg1 carries the reason.
					CancelRequest cancelRequest = new CancelRequest(msg.arg1,
							mCurrentRequest.getFileName());
					handlePeerCancelled(cancelRequest);
				} else { 
					Log.e(LOG_TAG, "mCurrentRequest is null");
				}
			} else if (msg.what == MSG_CANCEL_RESPONSE) {
				if (mCurrentRequest != null) {
					// arg1 holds the result code, converted through ResultStatus.fromInt, and arg2
					// holds the reason.
					CtrlResponse cancelResponse = new CtrlResponse(
							"filetransfer-cancel-rsp",
							ResultStatus.fromInt(msg.arg1), msg.arg2, mCurrentRequest.getFileName());
					handleCancelResponse(cancelResponse);
				} else { 
					Log.e(LOG_TAG, "mCurrentRequest is null");
				}
			} else if (msg.what == MSG_COMPLETION_RESPONSE) {
				if (mCurrentRequest != null) {
					CtrlResponse response = new CtrlResponse(
							"filetransfer-complete-rsp",
							ResultStatus.fromInt(msg.arg1), msg.arg2, mCurrentRequest.getFileName());
					handleCompletionResponse(response);
				} else { 
					Log.e(LOG_TAG, "mCurrentRequest is null");
				}
			} else if (msg.what == MSG_SETUP_REQUEST) {
				// The request comes as a Parcelable under the key "setupRequest".
				SetupRequest setupRequest = msg.getData().getParcelable(
						"setupRequest");
				// The setup-received state is set even when the bundle holds no request, but not
				// over a transfer that is under way: that one keeps its state.
				if (mCurrentRequest == null) {
					mCurrentState.setState(FileTransferUtil.FT_SETUP_RECIEVED);
				}
				if (setupRequest != null) {
					handleSetupRequest(setupRequest);
				}
			} else if (msg.what == ALIVE_CTRL_TIMEOUT_CALLBACK) {
				handleAliveCtrlTimeout();
			} else {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Socket for the accepted connection. mResponse holds the last response registered, which
	 * onServiceConnectionLost reports ahead of its generic failure.
	 */
	public class SAFTConsumerConnection extends SASocket {
		
		private CtrlResponse mResponse;
		
		public void registerResponse(CtrlResponse response) {
			mResponse = response; 
		}

		public SAFTConsumerConnection() {
			super(SAFTConsumerConnection.class.getName());
		}

		@Override
		public void onError(int channelId, String message, int errorCode) {
			Log.e(LOG_TAG, "Channel error channelId:" + channelId
					+ " Message:" + message + " code:" + errorCode);
		}

		@Override
		public void onReceive(int channelId, byte[] data) {
			Log.d(LOG_TAG, "Data Received on channel:" + channelId);
			if (channelId == CHANNEL_ID_COMMAND) {
				handleIncomingCommand(data);
			} else if (channelId == CHANNEL_ID_DATA) {
				handleIncomingData(data);
			}
		}

		@Override
		protected void onServiceConnectionLost(int errorCode) {
			Log.v(LOG_TAG, "Service Connection Closed at:"
					+ System.currentTimeMillis());
			
			// The state is read before the teardown, so the report below reflects where the
			// transfer stood when the link dropped.
			int state = mCurrentState.getState();
			Log.v(LOG_TAG,
					"current state is :" + state);
			mCurrentRequest = null;
			
			mCommandManager.cleanup();
			mUsedPackageNames.clear();
			mConnectionHelper = null;
			mConnected = false;
			mEventHandler.getLooper().quit();
			mEventHandler = null;
			// The dormant and rejected states end quietly, and so does a link lost before any
			// request was taken on. The two completion states report completion. Otherwise a
			// response registered earlier through registerResponse is reported, and only if none
			// was registered does the generic failure with reason 5 apply.
			if(FileTransferUtil.FT_DORMANT_STATE == state || FileTransferUtil.FT_SETUP_REJECTED == state
					|| initialRequest == null){
				Log.v(LOG_TAG, "Disconnect received while no file transfer/Completion request already received");
				
			} else {
				if(FileTransferUtil.FT_TRANSFER_COMPLETE_SENT == state
						|| FileTransferUtil.FT_TRANSFER_COMPLETE_SENTCFMRCVD == state){
					mFileEventCallback.onTransferComplete(initialRequest);
				} else if (mResponse != null) {
					mFileEventCallback.onError(initialRequest.getTransactionId(), mResponse);
				}else {
					Log.e(LOG_TAG,
							"Service connection lost while file transfer in progress");
				
					
					// Only the generic-failure branch drops the data receiver here; the other
					// branches leave it to the cancel and completion handlers that ran earlier.
					if (mBinaryDataReceiver != null) {
						mBinaryDataReceiver.cleanup();
						mBinaryDataReceiver = null;
					}
					CtrlResponse response = new CtrlResponse(
							"filetransfer-cancel-rsp",
							ResultStatus.RESULT_FAILURE, FileTransferUtil.ERROR_SERVICE_CONN_FAILED,
							initialRequest.getFileName());
					if (mFileEventCallback != null) {
						mFileEventCallback.onError(
								initialRequest.getTransactionId(), response);
					}

				}
				// Back to the dormant state so the next setup request is not treated as busy.
				mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
			
		}
	}

	public class FtBinder extends Binder {
		public FileTransferConsumerAction getService() {
			return FTConsumerImpl.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void requestCancel(CancelRequest cancelRequest) {
		if (mBinaryDataReceiver != null) {
			mBinaryDataReceiver.cleanup();
			mBinaryDataReceiver = null;
		}
		if (mConnected == true) { 
			mConnectionHelper.registerResponse(new CtrlResponse(
						"filetransfer-cancel-rsp",
						ResultStatus.RESULT_SCCESS, cancelRequest.getReason(),
						cancelRequest.getFileName()));
		mCommandManager.sendCancelRequest(cancelRequest);
		}
		else { 
		Log.v(LOG_TAG, "connection has been lost");
		}
	}

	/**
	 * Keeps a margin of 36700160 bytes on external storage. For example, with 100000000 bytes
	 * free, files up to 63299840 bytes are accepted and anything larger is refused.
	 */
	private boolean spaceNotAvailable(long fileSize) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// The block size is cast to long before multiplying, so large volumes do not overflow int.
		if (fileSize > ((long) stat.getBlockSize() * stat.getAvailableBlocks())
				- 36700160L) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parsing and dispatch are left to CommandManager; this runs on the socket's receive thread,
	 * not on the worker.
	 */
	private void handleIncomingCommand(byte[] command) {
		Log.v(LOG_TAG, "Incoming Command Received by Thread:"
				+ Thread.currentThread().getName());
		mCommandManager.handleIncomingCommand(command);
	}

	private void handleIncomingData(byte[] chunk) {
		Log.v(LOG_TAG, "Incoming Data Received by Thread:"
				+ Thread.currentThread().getName());
		// Chunks arriving after cancel or timeout are dropped. The field is read once, since the
		// worker thread may clear it meanwhile.
		BinaryDataReceiver receiver = mBinaryDataReceiver;
		if (receiver != null) {
			receiver.handleChunk(chunk);
		} else {
			Log.d(LOG_TAG, "data receiver cleared. Ignoring data.");
		}

	}

	@Override
	protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
	}

	@Override
	protected void onServiceConnectionResponse(SASocket connHelper, int result) {
		// Only result 0 sets up the writer and components. Any other result leaves mConnected
		// false.
		if (result == 0) {
			if (connHelper != null) {
				mConnected = true;
				mConnectionHelper = (SAFTConsumerConnection) connHelper;
				mCommandChannelWriter = new ChannelWriter() {
					@Override
					public boolean write(byte[] arr) {
						if (mConnectionHelper == null) {
							Log.v(LOG_TAG, "no active socket to send command");
						} else {
							try {
								// Returns true only when the send on the command channel did not
								// throw; confirmRequest relies on this to decide whether the peer
								// got its answer.
								mConnectionHelper.send(CHANNEL_ID_COMMAND, arr);
								return true;
							} catch (IOException e) {
								Log.v(LOG_TAG, "Error on command channel");
							}
						}
						return false;
					}
				};
				initializeComponents();
			}
		} else {
			Log.v(LOG_TAG,
					"onServiceConnectionResponse: connection establishment failed");
		}
	}

	@Override
	protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
		pw.print(SAFTManager.getManager(getApplicationContext()).toString());
		if (mCommandManager != null) {
			pw.print(mCommandManager.toString());
		}
	}

	/**
	 * Runs on the worker thread. The request is refused as busy, refused for lack of space, or
	 * recorded and passed to SAFTManager for the user's decision.
	 */
	private void handleSetupRequest(SetupRequest setupRequest) {
		Log.d(LOG_TAG,
				"handleSetupRequest:Processing setup request for file:"
						+ setupRequest.getFileName());
		SAFTManager manager = SAFTManager
				.getManager(getApplicationContext());
		// Only one transfer at a time. A second setup gets reason 8 and leaves the running one
		// untouched: its state and registered response stay.
		if (mCurrentRequest != null) {
			Log.v(LOG_TAG,
					"handleSetupRequest: Consumer is busy processing other request.Returning busy");
			// CommandManager holds mCurrentState, so confirmSetup may change it. The running state
			// is saved here and written back after the busy reply.
			int runningState = mCurrentState.getState();
			mCommandManager.confirmSetup(FileTransferUtil.ERROR_PEER_AGENT_BUSY, false);
			mCurrentState.setState(runningState);
		} else if (spaceNotAvailable(setupRequest.getFileSize())) {
			Log.v(LOG_TAG,
					"handleSetupRequest: low memory :Returning reject");
			// The low-space refusal is registered so it can be reported if the link drops.
			// mCurrentRequest stays null, so no transfer begins.
			mConnectionHelper.registerResponse(new CtrlResponse(
					"filetransfer-setup-rsp",
					ResultStatus.RESULT_FAILURE,
					FileTransferUtil.ERROR_FT_SPACE_NOT_AVAILABLE, setupRequest
							.getFileName()));
			mCommandManager.confirmSetup(FileTransferUtil.ERROR_FT_SPACE_NOT_AVAILABLE,
					false);
		} else {
			Log.d(LOG_TAG,
					"handleSetupRequest: Received valid setup request notifying user, with setup timer");
			mCurrentRequest = setupRequest;
			// A field-by-field copy, so later changes to mCurrentRequest, such as clearing it, do
			// not touch the request kept for final reports.
			initialRequest = new SetupRequest(
					mCurrentRequest.getTransactionId(),
					mCurrentRequest.getFileName(),
					mCurrentRequest.getSourceFilePath(),
					mCurrentRequest.getDestinationFilePath(),
					mCurrentRequest.getFileSize(),
					mCurrentRequest.getAccessoryId(),
					mCurrentRequest.getContainerId(), 
					mCurrentRequest.getPeerId());
			String pckgName = getAgentPackagename(setupRequest.getPeerId());
			if(pckgName != null) {
				manager.onFileRequest(setupRequest, pckgName);
			}else{
				Log.e(LOG_TAG, "Package name for the target agent could not be found. Rejecting transfer");
				// Rejects with suggested reason 3. confirmRequest's reject branch sends that
				// reason to the peer, reports reason 3 to the callback and clears mCurrentRequest.
				confirmRequest(3, "", false);
			}
		}

	}

	@Override
	public String getAgentPackagename(String mPeerId) {
		String ret = null;
		if(mUsedPackageNames.containsKey(mPeerId)){
			ret = mUsedPackageNames.get(mPeerId);
		}else {
			ret = super.getAgentPackagename(mPeerId);
			if(ret != null){
				mUsedPackageNames.put(mPeerId,ret);
			}
		}
		return ret;
	}
	
	/**
	 * A cancel is applied only if validateCancelRequest matches it to the current request. It then
	 * reports success with the peer's reason, releases the wake lock and returns to the dormant
	 * state.
	 */
	private void handlePeerCancelled(CancelRequest cancelRequest) {
		if (FileTransferUtil.validateCancelRequest(cancelRequest,
				mCurrentRequest)) {
			if (mBinaryDataReceiver != null) {
				mBinaryDataReceiver.cleanup();
				mBinaryDataReceiver = null;
			}
			if(mCurrentRequest != null) {
				CtrlResponse response = new CtrlResponse(
						"filetransfer-cancel-rsp",
						ResultStatus.RESULT_SCCESS, cancelRequest.getReason(),
						mCurrentRequest.getFileName());
				mFileEventCallback.onError(mCurrentRequest.getTransactionId(),
					response);
			}
			else{
				Log.d(LOG_TAG, "mCurrentRequest is already null");
			}
			Log.d(LOG_TAG, "handleCancelRequest: Cancelled from provider");
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			mCurrentRequest = null;
			mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
		} else {
			Log.w(LOG_TAG,
					"handleCancelRequest: Invalid cancel request for file:"
							+ cancelRequest.getFileName());
		}
	}

	/**
	 * Clears the transfer only for a response that validateCtrlResponse matches; either way the
	 * wake lock is released, since the cancel exchange is over.
	 */
	private void handleCancelResponse(CtrlResponse cancelResponse) {
		if (FileTransferUtil.validateCtrlResponse(cancelResponse,
				mCurrentRequest)) {
			Log.v(LOG_TAG,
					"handleCancelResponse: Received Cancel Response from sender.");
			if (cancelResponse.getResult() == ResultStatus.RESULT_SCCESS) {
				Log.v(LOG_TAG,
						"handleCancelResponse: cancelled transfer.FileName:"
								+ cancelResponse.getFileName());
			} else {
				Log.v(LOG_TAG, "handleCancelResponse: Cancel Failed. FileName:"
						+ cancelResponse.getFileName() + "Error #"
						+ cancelResponse.getReason());
			}

			mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);

			if (mBinaryDataReceiver != null) {
				mBinaryDataReceiver.cleanup();
				mBinaryDataReceiver = null;
			}
			if(mCurrentRequest != null){
				mFileEventCallback.onError(mCurrentRequest.getTransactionId(),cancelResponse);
			}
			mCurrentRequest = null;
			
		} else {
			Log.w(LOG_TAG, "Invalid cancel response for file:"
					+ cancelResponse.getFileName());
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Only a matching success response reports completion, and it reports initialRequest, which
	 * carries the stored destination path. A negative response resets the state without any
	 * callback.
	 */
	private void handleCompletionResponse(CtrlResponse response) {
		if (FileTransferUtil.validateCtrlResponse(response, mCurrentRequest)) {
			if (response.getResult() == ResultStatus.RESULT_SCCESS) {
				Log.v(LOG_TAG,
						"handleCompletionResponse: Received completion success response from Provider.");

				mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
				if (mCurrentRequest != null) {
					mFileEventCallback.onTransferComplete(initialRequest);
				}
			} else {
				Log.v(LOG_TAG,
						"handleCompletionResponse:negative response for completion request.File Name:"
								+ response.getFileName() + " Reason:"
								+ response.getReason());

				mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
				
			}

			if (mBinaryDataReceiver != null) {
				mBinaryDataReceiver.cleanup();
				mBinaryDataReceiver = null;
			}
			mCurrentRequest = null;
			
		} else {
			Log.w(LOG_TAG, "Invalid App Completion response for file:"
					+ response.getFileName());
		}
	}

	@Override
	public void confirmRequest(int suggestedError, String storePath,
			boolean acceptCurrent) {

		if (mCurrentRequest != null) {
			if (mConnected == false) {
				Log.v(LOG_TAG, "confirmRequest: No current  requests Found");
				CtrlResponse setupResponse = new CtrlResponse(
						"filetransfer-setup-rsp",
						ResultStatus.RESULT_FAILURE, FileTransferUtil.ERROR_SERVICE_CONN_FAILED,
						mCurrentRequest.getFileName());
				mFileEventCallback.onError(mCurrentRequest.getTransactionId(),
						setupResponse);
			} else {
				boolean responseSend;
				if (acceptCurrent) {
					Log.v(LOG_TAG, "confirmRequest: user accepted");
					// Receiving mode acquire the partial WakeLock
					wakeLock.acquire();

					mCurrentRequest.setDestinationFilePath(storePath);
					if(initialRequest != null) {
						initialRequest.setDestinationFilePath(storePath);
					}

					mBinaryDataReceiver = new BinaryDataReceiver(mEventHandler);

					responseSend = false;
					// The accept is sent only after the receiver is ready. A failed preparation
					// and a failed send are both reported as channel I/O errors.
					if (mBinaryDataReceiver.prepareToReceive(mCurrentRequest)) {
						responseSend = mCommandManager.confirmSetup(
								suggestedError, acceptCurrent);
					}
					if (responseSend) {
						Log.d(LOG_TAG, "confirmRequest: sent response(Accept)");
					} else {
						Log.d(LOG_TAG, "confirmRequest: could not confirm request");
						CtrlResponse setupResponse = new CtrlResponse(
								"filetransfer-setup-rsp",
								ResultStatus.RESULT_FAILURE,
								FileTransferUtil.ERROR_CHANNEL_IO, mCurrentRequest.getFileName());
						
						mFileEventCallback.onError(
								mCurrentRequest.getTransactionId(),
								setupResponse);
						// Nothing will be received: the receiver, wake lock and request are
						// let go, so the next setup is not refused as busy.
						mBinaryDataReceiver.cleanup();
						mBinaryDataReceiver = null;
						if (wakeLock.isHeld()) {
							wakeLock.release();
						}
						mCurrentRequest = null;
						mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
					}
					// Clears any response registered before the accept, so a later loss of the
					// link falls through to the generic failure unless a newer response is
					// registered.
					mConnectionHelper.mResponse = null;
					
				} else {
					Log.d(LOG_TAG, "confirmRequest: user rejected");
					// The suggested reason goes to the peer as given. If sending fails, the
					// callback gets a channel I/O error here and then the rejection below, so two
					// errors are reported.
					responseSend = mCommandManager.confirmSetup(suggestedError,
							acceptCurrent);

					if (responseSend) {
						Log.d(LOG_TAG, "confirmRequest: sent response(Reject)");
					} else {
						Log.d(LOG_TAG, "confirmRequest: could not reject");
						CtrlResponse setupResponse = new CtrlResponse(
								"filetransfer-setup-rsp",
								ResultStatus.RESULT_FAILURE,
								FileTransferUtil.ERROR_CHANNEL_IO, mCurrentRequest.getFileName());
						
						mFileEventCallback.onError(
								mCurrentRequest.getTransactionId(),
								setupResponse);
					}
				
					
					CtrlResponse setupResponse;
					// Reason 3, used when no package name was found, is reported as is; any other
					// suggested reason is reported as a user cancel.
					if(suggestedError == 3) {
						
							setupResponse = new CtrlResponse(
								"filetransfer-setup-rsp",
								ResultStatus.RESULT_FAILURE,
								3, mCurrentRequest.getFileName());
						}else {
							setupResponse = new CtrlResponse(
									"filetransfer-setup-rsp",
									ResultStatus.RESULT_FAILURE, 
									FileTransferUtil.ERROR_USER_CANCELLED, mCurrentRequest.getFileName());
							}
						
						mFileEventCallback.onError(
								mCurrentRequest.getTransactionId(),
								setupResponse);
						mCurrentRequest = null;
					}

			}
		}
	}

	/**
	 * Called on each successful connection. It stops the previous worker looper and
	 * CommandManager, then builds a new HandlerThread, handler and CommandManager.
	 */
	private void initializeComponents() {
		Log.v(LOG_TAG, "initializeComponents: Preparing to receive file");

		if ((mEventHandler != null && mEventHandler.getLooper() != null)) {
			mEventHandler.getLooper().quit();
		}

		if (mCommandManager != null) {
			mCommandManager.cleanup();
		}
		final HandlerThread fileTransferWorker = new HandlerThread(
				"fileTransferWorker");
		fileTransferWorker.start();

		// The looper exists once the thread has started, since HandlerThread.getLooper waits for
		// it.
		if (fileTransferWorker.getLooper() != null) {
			mEventHandler = new EventHandler(fileTransferWorker.getLooper());
		}

		// The RECEIVER role, the command writer, the worker handler and the shared state are all
		// fixed for the life of this connection.
		mCommandManager = new CommandManager(mCommandChannelWriter,
				mEventHandler,
				CommandManager.FileTransferServiceRole.RECEIVER, mCurrentState);
	}

	/**
	 * The response is registered before closing, so onServiceConnectionLost finds it in mResponse
	 * and reports it in place of the generic failure.
	 */
	private void closeConnection(CtrlResponse withResponse) {
		if (mConnectionHelper != null) {
			Log.v(LOG_TAG,
					"closeConnection: Request close connection at: "
							+ System.currentTimeMillis());
			if (withResponse != null) {
				mConnectionHelper.registerResponse(withResponse);
			}
			mConnectionHelper.close();
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Progress is reported to the local callback and echoed to the sender. It is dropped once no
	 * request is active.
	 */
	private void handleProgressData(long progress) {
		if (mCurrentRequest != null) {
			mFileEventCallback.onProgressChanged(
					mCurrentRequest.getTransactionId(), progress);
			mCommandManager.sendProgressToSender(progress);
		}
	}

	@Override
	public void registerFileEventCallback(FileEventCallback callback) {
		mFileEventCallback = callback;
	}

	/**
	 * Only asks the sender to confirm completion and releases the wake lock. The completion report
	 * waits for handleCompletionResponse.
	 */
	private void handleReceiveComplete() {
		mCommandManager.sendCompletionRequest();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Stops further chunk handling, then closes the connection with an action-timeout response,
	 * which the connection-lost path reports through mResponse.
	 */
	private void handleAliveCtrlTimeout() {
		Log.v(LOG_TAG,
				"Processing Alive Ctrl response timeout");
		
		if (mBinaryDataReceiver != null) {
			mBinaryDataReceiver.cleanup();
			mBinaryDataReceiver = null;
		}
		if (mCurrentRequest == null) {
			Log.v(LOG_TAG, "handleAliveCtrlTimeout : "
					+ "handleAliveCtrlTimeout is already set null, ignore");
		}else{
			CtrlResponse response = new CtrlResponse(
					"filetransfer-appalive-rsp",
					ResultStatus.RESULT_FAILURE, FileTransferUtil.ERROR_ACTION_TIMEOUT,
					mCurrentRequest.getFileName());
			closeConnection(response);
		}
	}
}
