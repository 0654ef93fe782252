/*
 * Manages accessory connections through one shared instance. That instance forwards connect,
 * disconnect, account and listing requests to the generic adapter, and turns the adapter's integer
 * return codes into log lines, exceptions or listener calls. getDefaultInstance must be called
 * before any instance method: it checks the framework version, creates the instance once and
 * registers a ConnectionEventReceiver with the adapter. That receiver turns result codes and
 * parcelled accessory bytes into AccessoryEventListener calls. All callers share mIsConnected and
 * the receiver's listener, and release clears mIsConnected so the next getDefaultInstance
 * registers the receiver again.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAGenericAdapter;
import com.samsung.accessory.api.SASdkConfig;
import com.samsung.android.sdk.SsdkUnsupportedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SAAccessoryManager {

  private static String TAG = "SAAccessoryManager-SDK";

  /**
   * Context of the first caller. Later calls to getDefaultInstance keep this one and use their own
   * context only for SA initialization and the SDK config.
   */
  private Context mContext;

  /**
   * Created once, bound to the first listener, with a null Handler, so results are not posted to a
   * looper.
   */
  private ConnectionEventReceiver mConnectionEventReceiver;

  private static final int ERROR_PERMISSION = 2;

  private static final int SCS_INIT_ERROR = 100;

  /**
   * Transport types are single-bit flags, but validateTransportDetails accepts only one bit at a
   * time, so a combined value such as 0x3 (WIFI | BT) is rejected.
   */
  public static final int TRANSPORT_WIFI = 0x1;

  public static final int TRANSPORT_BT = 0x2;

  public static final int TRANSPORT_BLE = 0x4;

  public static final int TRANSPORT_USB = 0x8;

  public static final int TRANSPORT_MOBILE = 0x10;

  /**
   * Singleton, created and updated only inside the synchronized getDefaultInstance.
   */
  private static SAAccessoryManager mOnlyInstance;

  /**
   * True while the receiver is registered with the adapter. It is set in getDefaultInstance and
   * cleared in release.
   */
  private boolean mIsConnected = false;

  /**
   * Result code checked in onReceiveResult, where its error extra may be remapped before reaching
   * onError.
   */
  private static final int SCS_CONNECT_ERROR = 0xD0000001;

  private static final int TRANSPORT_ALL = 0xFF;

  private static final int TRANSPORT_NONE = 0x0;

  public static final int TRANSPORT_SCS = 0x10;

  /**
   * Both request constants are 0, the adapter's success return for connect and disconnect.
   */
  static final int SOCKET_DISCONNECTION_REQUESTED = 0;

  static final int SOCKET_CONNECTION_REQUESTED = 0;


  /**
  * Error code when there is an error without any other description.
  */
  public final static int ERROR_FATAL = 0x00000800; // 2048

  /**
   * Error code when requested accessory not connected.
   */
  public final static int ERROR_ACCESSORY_NOT_CONNECTED = 0x90000010; // -1879048176

  /**
  * Error code when accessory is already connected.
  */
 public final static int ERROR_ACCESSORY_ALREADY_CONNECTED = 0x9000000F; // -1879048177

  /**
   * Error code 0x90000013; */
  public static final int ERROR_OPERATION_IN_PROGRESS = 0x90000013; // -1879048173

  /**
   * Error code 0x90000015; */
  public static final int ERROR_ACCESSORY_NOT_PAIRED = 0x90000015; // -1879048171

  /**
   * Error code 0xC0000001; */
  private static final int ERROR_ACCESSORY_BT_ALREADY_CONNECTED =
      0xC0000001; // -1073741823

  /**
  * Error code 0xC0000002; */
  private static final int ERROR_ACCESSORY_SCS_ALREADY_CONNECTED = 0xC0000002; // -1073741822

  /**
  * Error code 0xA000000D; */
  public static final int ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE = 0xA000000D; // -1610612723

  public final static int ACCESSORY_DISCONNECTED_PACKET_CORRUPTION = 0x100; // 256

  public final static int ACCESSORY_DISCONNECTED_NETWORK_FAILURE = 0x102; // 258

  public final static int ACCESSORY_DISCONNECTED_NORMAL = 0x101; // 257

  /**
   * Error code 0xB0000001; */
  public static final int ERROR_SCS_ACCOUNT_INITIALIZATION_FAILED =
      0xB0000001; // -1342177279

  /**
   * Error code 0xB0000002; */
  public static final int ERROR_SCS_ACCOUNT_AUTHENTICATION_FAILED =
      0xB0000002; // -1342177278

  /**
   * Error code 0xB0000003; */
  public static final int ERROR_SCS_ACCOUNT_INVALID_PARAMS =
      0xB0000003; // -1342177277

  /**
   * Error code 0xB0000004; */
  public static final int ERROR_SCS_ACCOUNT_NOT_FOUND =
      0xB0000004; //-1342177276

  /**
   * Error code 0xB0000005; */
  public static final int ERROR_SCS_PEER_ID_NOT_FOUND =
      0xB0000005; // -1342177275

  /**
   * Error code 0xB0000006; */
  public static final int ERROR_SCS_CONNECTION_SERVER_FAILED =
      0xB0000006; // -1342177274

  /**
   * Error code 0xB0000007; */
  public static final int ERROR_SCS_CONNECTION_PEER_FAILED =
      0xB0000007; // -1342177273

  /**Error code 0xA000000C; */
  public static final int ERROR_SOCKET_READ_WRITE_FAILED =
      0xA000000C; //-1610612724

  /**Error code 0xA0000007; */
  public static final int ERROR_SOCKET_CONNECT_FAILED =
      0xA0000007; //-1610612729

  /**Error code 0xA0000008; */
  public static final int ERROR_SOCKET_CLOSE_FAILED =
      0xA0000008; //-1610612728

  /**Error code 0xA0000005; */
  public static final int ERROR_SOCKET_CREATION_FAILED =
      0xA0000005; //-1610612731

  /**Error code 0xA000000A; */
  public static final int ERROR_SOCKET_CONNECT_TIMEOUT =
      0xA000000A; //-1610612726


  static final String ACTION_ACCESSORY_ATTACHED = "android.accessory.device.action.ATTACHED";
  static final String ACTION_ACCESSORY_DETACHED = "android.accessory.device.action.DETACHED";

  static final String ACCESSORY_ADMIN_PERMISSION =
      "com.samsung.accessory.permission" + "." + "ACCESSORY_FRAMEWORK_ADMIN";

  /**
   * Bundle keys read in onReceiveResult: the accessory serialized as Parcel bytes, and an int
   * error code.
   */
  private static final String EXTRA_ACCESSORY = "accessory";
  private static final String EXTRA_ERROR_CODE = "errorcode";

  /**
   * Result codes that select onAccessoryConnected and onAccessoryDisconnected in onReceiveResult.
   */
  private static final int DEVICE_ATTACHED = 114;
  private static final int DEVICE_DETACHED = 115;

  /**
   * onError may receive a null accessory: SCS_INIT_ERROR, ERROR_FATAL and setAccount failures pass
   * none.
   */
  public interface AccessoryEventListener {
    void onAccessoryConnected(SAPeerAccessory accessory);

    void onAccessoryDisconnected(SAPeerAccessory accessory, int errorCode);

    void onError(SAPeerAccessory accessory, int errorCode);
  }

  /**
   * Private, so instances come only from getDefaultInstance.
   */
  private SAAccessoryManager(Context context) {
    mContext = context;
  }

  /**
   * @param eventCB The listener to receive connection events.
   */
  public static synchronized SAAccessoryManager getDefaultInstance(Context context,
      AccessoryEventListener eventCB) throws SsdkUnsupportedException {

    // Both arguments are required and are checked before any SDK or framework work.
    if (context == null || eventCB == null) {
      throw new IllegalArgumentException("Invalid argmument input.");
    }

    // SA initialization runs on every call, not only the first.
    SA sa = new SA();
    sa.initialize(context);

    SASdkConfig sdkConfig = null;
    // The listener passed on this first call is the one wired into the receiver. Later listeners
    // reach it only through updateCallback below.
    if (mOnlyInstance == null) {
      mOnlyInstance = new SAAccessoryManager(context);
      mOnlyInstance.mConnectionEventReceiver = new ConnectionEventReceiver(null, eventCB);
    }

    // A config construction failure is reported as SsdkUnsupportedException with code
    // ERROR_PERMISSION (2).
    try {
      sdkConfig = new SASdkConfig(context);
    } catch (SAException e) {
      throw new SsdkUnsupportedException(e.getMessage(), ERROR_PERMISSION);
    }

    // Framework versions below VERSION_2 are rejected with code 3.
    if (sdkConfig.getFrameworkVersion() < SASdkConfig.ACCESSORY_FRAMEWORK_VERSION_2) {
      Log.e(TAG,
          "Accessory Framework: version:"
              + sdkConfig.getFrameworkVersion()
              + " does not support AccessoryManager features.");
      throw new SsdkUnsupportedException("Accessory Framework: version:"
          + sdkConfig.getFrameworkVersion() + " does not support AccessoryManager features.",
          3);
    }

    Log.d(TAG, "Default instance requested..");
    SAGenericAdapter uAdapter = null;

    // Registers only when not yet connected. A null adapter leaves mIsConnected false, so the next
    // call tries again.
    if (!mOnlyInstance.mIsConnected) {
      uAdapter = SAGenericAdapter.getDefaultInstance(mOnlyInstance.mContext);
      if (uAdapter != null) {
        mOnlyInstance.mIsConnected = true;
        uAdapter.registerAccessoryCallback(mOnlyInstance.mConnectionEventReceiver);
      } else {
        mOnlyInstance.mIsConnected = false;
      }
    } else {
      // Already connected: swap the listener on the existing receiver instead of registering a
      // second time.
      if (mOnlyInstance.mConnectionEventReceiver != null) {
        mOnlyInstance.mConnectionEventReceiver.updateCallback(eventCB);
      }
    }

    return mOnlyInstance;
  }

  /**
   * Validates the address and type, then asks the adapter to connect. A return of 0 is only
   * logged; ERROR_PERMISSION (2) becomes SecurityException; any other code, or no adapter, becomes
   * IOException.
   */
  public void connect(String transportAddress, int transportType) throws IOException {

    Log.i(TAG, "connect:" + transportAddress + " Transport:" + transportType);

    validateTransportDetails(transportAddress, transportType);

    int ret = -1;
    SAGenericAdapter uAdapter = SAGenericAdapter.getDefaultInstance(mOnlyInstance.mContext);
    if (uAdapter != null) {
      ret = uAdapter.connect(transportAddress, transportType);

      if (ret == SOCKET_CONNECTION_REQUESTED) {
        Log.d(TAG, "Connect requested successfully for address:" + transportAddress
            + " Transport Type:" + transportType);
      } else if (ret == ERROR_PERMISSION) {
        throw new SecurityException(
            ACCESSORY_ADMIN_PERMISSION
                + " Permission is required to call connect/disconnect");
      } else {
        throw new IOException("Connect request failed");
      }
    } else {
      throw new IOException("Connect:"
              + "Accessory Framework does not support Accessory Manager features.");
    }
  }

  /**
   * Mirrors connect: validation first, then 0 is logged, 2 throws SecurityException, and anything
   * else or a missing adapter throws IOException.
   */
  public void disconnect(String transportAddress, int transportType) throws IOException {

    Log.d(TAG, "disconnect:" + transportAddress + " Transport:" + transportType);

    validateTransportDetails(transportAddress, transportType);

    int retValue = -1;
    SAGenericAdapter uAdapter = SAGenericAdapter.getDefaultInstance(mOnlyInstance.mContext);
    if (uAdapter != null) {
      retValue = uAdapter.disconnect(transportAddress, transportType);
      if (retValue == SOCKET_DISCONNECTION_REQUESTED) {
        Log.d(TAG, "Disconnect requested successfully for address:" + transportAddress
            + " Transport Type:" + transportType);
      } else if (retValue == ERROR_PERMISSION) {
        throw new SecurityException(
            ACCESSORY_ADMIN_PERMISSION
                + " Permission is required to call connect/disconnect");
      } else {
        throw new IOException("Disconnect request failed");
      }
    } else {
      throw new IOException("Disconnect:"
              + "Accessory Framework does not support Accessory Manager features.");
    }
  }

  /**
   * Passes the account fields to the adapter unchanged. Unlike connect, a failure code other than
   * ERROR_PERMISSION does not throw: it goes to the listener's onError with a null accessory, and
   * the method returns normally.
   */
  public void setAccount(String guid, String appId, String targetAppId, String token,
      String cc, String email, String appSecret, boolean dataNetwork, int mcc)
          throws IOException {

    int ret = -1;

    SAGenericAdapter genericAdapter = SAGenericAdapter.getDefaultInstance(mOnlyInstance.mContext);
    if (genericAdapter != null) {
      ret = genericAdapter.setAccount(guid, appId, targetAppId, token, cc, email, appSecret,
          dataNetwork, mcc);

      if (ret == 0) {
        Log.i(TAG, "Account details successfully set");
      } else {
        if (ret == ERROR_PERMISSION) {
          throw new SecurityException(
              ACCESSORY_ADMIN_PERMISSION
                  + " Permission is required to set the Account info.");
        } else {
          // The listener is null after updateCallback(null), in which case the failure is dropped.
          if (mConnectionEventReceiver.mEventCallback != null) {
            mConnectionEventReceiver.mEventCallback.onError(null, ret);
          }
        }
      }
    } else {
      throw new IOException("setAccount():"
              + "Accessory Framework does not support Accessory Manager features.");
    }
  }

  /**
   * Wraps each adapter accessory in SAPeerAccessory. Returns null when no adapter is available,
   * and an empty list when the adapter returns null.
   */
  public List<SAPeerAccessory> getConnectedAccessories() {
    Log.d(TAG, "connectedAccessories");
    SAGenericAdapter uAdapter = SAGenericAdapter.getDefaultInstance(mOnlyInstance.mContext);
    List<SAAccessory> uAccessories = null;
    List<SAPeerAccessory> peerAccessories = null;
    if (uAdapter != null) {
      uAccessories = uAdapter.getConnectedAccessories();
      peerAccessories = new ArrayList<SAPeerAccessory>();
      if (uAccessories != null) {
        for (SAAccessory accessory : uAccessories) {
          peerAccessories.add(new SAPeerAccessory(accessory));
        }
      }
    }
    return peerAccessories;
  }

  /**
   * Releases the adapter only if this instance registered with it, so a second call does nothing.
   * Afterwards getDefaultInstance registers the receiver again.
   */
  public void release() {
    Log.d(TAG, "release");
    if (mOnlyInstance.mIsConnected) {
      SAGenericAdapter.release();
      mOnlyInstance.mIsConnected = false;
    }
  }

  /**
   * Rejects a null or empty address and any type outside the five single-bit values. Only BT
   * addresses are checked for format.
   */
  private void validateTransportDetails(String transportAddress, int transportType)
      throws IllegalArgumentException {

    if (transportAddress == null || transportAddress.length() == 0) {
      throw new IllegalArgumentException("Invalid transport address");
    }

    switch (transportType) {

      case TRANSPORT_BT:
        // Six upper-case hex pairs joined by ':' or '-'. For example "00:1A:2B:3C:4D:5E" passes,
        // while lower-case "00:1a:2b:3c:4d:5e" or a five-pair address throws. Each separator is
        // matched on its own, so mixed separators also pass.
        Pattern p = Pattern.compile("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$");
        Matcher m = p.matcher(transportAddress);
        if (!m.matches()) {
          throw new IllegalArgumentException("Invalid BT Address:" + transportAddress);
        }
        break;

      case TRANSPORT_BLE:
        break;

      // TRANSPORT_SCS and TRANSPORT_MOBILE share the same value
      case TRANSPORT_SCS:
        break;

      case TRANSPORT_USB:
        break;

      case TRANSPORT_WIFI:
        break;

      default:
        throw new IllegalArgumentException("Invalid transport type:" + transportType);
    }
  }

  private static final class ConnectionEventReceiver extends ResultReceiver {
    private AccessoryEventListener mEventCallback;

    public ConnectionEventReceiver(Handler handler, AccessoryEventListener callback) {
      super(handler);
      mEventCallback = callback;
    }

    /**
     * SCS_INIT_ERROR is handled from the error extra alone. For every other code the accessory
     * bytes are decoded first, and only a decoded accessory reaches the switch. When there are no
     * bytes, only ERROR_FATAL is reported.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

      Log.d(TAG, " onReceiveResult: resultCode=" + resultCode);

      SAAccessory accessory = null;

      if (resultCode == SCS_INIT_ERROR) {
        int errCode = resultData.getInt(EXTRA_ERROR_CODE);
        Log.w(TAG, "Error in Account Config: " + errCode);
        mEventCallback.onError(null, errCode);
      } else {
        byte[] accessoryObject = resultData.getByteArray(EXTRA_ACCESSORY);

        if (accessoryObject != null) {

          Parcel parcel = null;
          try {
            parcel = Parcel.obtain();
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before the creator reads.
            parcel.unmarshall(accessoryObject, 0, accessoryObject.length);
            parcel.setDataPosition(0);
            accessory = SAAccessory.CREATOR.createFromParcel(parcel);
          } finally {
            // Recycling in finally returns the Parcel to the pool even if createFromParcel throws.
            if (parcel != null) {
              parcel.recycle();
            }
          }


          if (accessory != null) {

            // With a null listener, every event that carries an accessory is dropped after
            // decoding.
            if (mEventCallback != null) {
              switch (resultCode) {

                case DEVICE_ATTACHED:
                  Log.d(TAG, " onReceiveResult: DEVICE_ATTACHED");
                  mEventCallback.onAccessoryConnected(new SAPeerAccessory(accessory));
                  break;

                case DEVICE_DETACHED:

                  int errorcode = resultData.getInt(EXTRA_ERROR_CODE);
                  Log.d(TAG, " onReceiveResult: DEVICE_DETACHED and error code 0x"
                      + Integer.toHexString(errorcode));
                  mEventCallback.onAccessoryDisconnected(new SAPeerAccessory(accessory), errorcode);
                  break;

                case SCS_CONNECT_ERROR:

                  int error = resultData.getInt(EXTRA_ERROR_CODE);
                  Log.d(TAG, "onReceiveResult: onError and result code 0x "
                      + Integer.toHexString(resultCode) + "; error(Hex) = "
                      + Integer.toHexString(error));

                  // These low-level failures are reported as a server connection failure
                  if (error == 104 || error == 0x9000000B) {
                    error = ERROR_SCS_CONNECTION_SERVER_FAILED;
                  }
                  mEventCallback.onError(new SAPeerAccessory(accessory), error);
                  break;

                // ERROR_FATAL is reported without the accessory even when bytes were decoded.
                case ERROR_FATAL:
                  Log.w(TAG, "Accessory Framework has died / disconnetced");
                  mEventCallback.onError(null, resultCode);
                  break;

                // Any other code, including the error constants above, goes to onError with the
                // accessory and the raw result code.
                default:
                  Log.d(TAG, " onReceiveResult: onError and result code 0x"
                      + Integer.toHexString(resultCode));
                  mEventCallback.onError(new SAPeerAccessory(accessory), resultCode);
                  break;
              }
            }
          } else {
            Log.e(TAG, "Unamrshalling accessory instance failed.");
          }
        } else {
          if (resultCode == ERROR_FATAL) {
            Log.w(TAG, "Accessory Framework has died / disconnetced");
            mEventCallback.onError(null, resultCode);
          } else {
            Log.e(TAG, "No accessory instance to unmarshall.");
          }
        }
      }
    }

    /**
     * A null argument clears the listener. A listener equal to the current one leaves the field
     * unchanged.
     */
    public void updateCallback(AccessoryEventListener cb) {
      if (cb == null) {
        this.mEventCallback = null;
      } else if (!cb.equals(this.mEventCallback)) {
        this.mEventCallback = cb;
      }
    }
  }
}
