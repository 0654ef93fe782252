package com.samsung.android.sdk.accessory;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAPeerAgentAccessor;

import java.util.Arrays;

/**
 * This class represents a discovered peer agent on the remote accessory.
 */
public class SAPeerAgent implements Parcelable {

    private static final String LOG_TAG = SAPeerAgent.class.getSimpleName();

    static {
        // Registering the accessor when this class loads lets the api package create and read peer
        // agents through the package-private constructor and getters.
        SAPeerAgentAccessor.DEFAULT = new SAPeerAgentAccessorImpl();
    }

    private SAAccessory mAccessory;
    private SAPeerAccessory mPeerAccessory;
    private long mAccessoryId;
    private String mPeerId;
    private String mContainerId;
    private String mAleName;
    private String mProfileVersion;

    /**
     * Gives the Accessory id of the device
     * 
     * @return accessory id of the device
     */
    public long getAccessoryId() {
        return mAccessoryId;
    }

    /**
     * Gives the Accessory of the device
     * 
     * @return accessory object of the device
     */
    public SAPeerAccessory getAccessory() {
        return mPeerAccessory;
    }

    /**
     * This API provides the ID value to be used for communicating with a
     * service on the discovered Accessory.
     * 
     * @return peer id of the peer agent
     */
    public String getPeerId() {
        return mPeerId;
    }

    /**
     * This API provides the application name of the peer agent.
     * 
     * @return application name of the peer agent
     */
    public String getAppName() {
        return mAleName;
    }

    /**
     * This API provides the container ID value of the peer agent.
     * 
     * @return container id of the device
     */
    public String getContainerId() {
        return mContainerId;
    }

    /**
     * This API provides the vendor ID of the accessory.
     * 
     * @return vendor id of the device
     */
    public String getVendorId() {
        return SAAccessoryAccessor.getDefault().getVendorId(mAccessory);
    }

    /**
     * This API provides the product ID of the accessory.
     * 
     * @return product id of the device
     */
    public String getProductId() {
        return SAAccessoryAccessor.getDefault().getProductId(mAccessory);
    }

    /**
     * This API provides the name of the accessory.
     * 
     * @return name of the accessory
     */
    public String getDeviceName() {
        return SAAccessoryAccessor.getDefault().getAccessoryName(mAccessory);
    }

    /**
     * This API provides the profile version of the peer agent.
     * 
     * @return profile version
     */
    public String getProfileVersion() {
        return mProfileVersion;
    }

    /**
     * This API provides the maximum size of the data that can be send over a
     * Service Channel to this PeerAgent.
     * 
     * @return maximum data size to be used to write some data.
     */
    public int getMaxAllowedDataSize() {
        // With no accessory the limit falls back to SAAccessory.DEFAULT_APDU_SIZE (1048576 bytes).
        return (mAccessory != null) ? SAAccessoryAccessor.getDefault().getApduSize(mAccessory) : SAAccessory.DEFAULT_APDU_SIZE;
    }

    int getSsduSize() {
        // With no accessory the fallback is SAAccessory.DEFAULT_SSDU_SIZE (65529 bytes).
        return (mAccessory != null) ? SAAccessoryAccessor.getDefault().getSsduSize(mAccessory) : SAAccessory.DEFAULT_SSDU_SIZE;
    }

    int getEncryptionPaddingLength() {
        // With no accessory no padding is assumed.
        return (mAccessory != null) ? SAAccessoryAccessor.getDefault().getEncryptionPaddingLength(mAccessory) : 0;
    }

    /**
     * The accessory id is taken from acc here, not passed in.
     */
    SAPeerAgent(String aleName, String peerId, String containerId, String profileVersion, SAAccessory acc) {
        mAleName = aleName;
        mProfileVersion = profileVersion;
        mAccessory = acc;
        mPeerAccessory = new SAPeerAccessory(acc);
        mPeerId = peerId;
        mContainerId = containerId;
        mAccessoryId = SAAccessoryAccessor.getDefault().getAccessoryId(acc);
    }

    /**
     * This constructor leaves mAccessory and mPeerAccessory null, so the size getters use their
     * fallbacks and the vendor, product and device name getters pass null to the accessor. The app
     * name stays null and the profile version is empty.
     */
    SAPeerAgent(String peerId, String containerId, long accId) {
        mPeerId = peerId;
        mContainerId = containerId;
        mProfileVersion = "";
        mAccessoryId = accId;
    }

    /**
     * Container id, app name and profile version stay null, so equals returns false for an
     * instance built here, even against itself.
     */
    SAPeerAgent(String peerId, SAAccessory acc) {
        mPeerId = peerId;
        mAccessory = acc;
        mPeerAccessory = new SAPeerAccessory(acc);
        mAccessoryId = SAAccessoryAccessor.getDefault().getAccessoryId(acc);
    }

    /**
     * If accessory Id , peer Id, and container Id are equal
     * then SAPeerAgent will be returned true.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if ((obj != null) && (obj instanceof SAPeerAgent)) {
            SAPeerAgent sourceObj = (SAPeerAgent) obj;
            // A null peer id or container id on either side makes the result false rather than
            // throwing.
            if ((null == sourceObj.getPeerId()) || (null == sourceObj.getContainerId())
                    || (null == getPeerId()) || (null == getContainerId())) {
                Log.w(LOG_TAG, "in equals(): Invalid peerAgent instance");
            } else {
                // Equality needs the same accessory id, peer id and container id; app name and
                // profile version are ignored.
                if ((sourceObj.getAccessoryId() == getAccessoryId())
                        && (sourceObj.getPeerId().equals(getPeerId()))
                        && (sourceObj.getContainerId().equals(getContainerId()))) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Built from what equals compares, so equal peer agents meet in hash maps and sets.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {getAccessoryId(), getPeerId(), getContainerId()});
    }

    SAPeerAgent(String peerId, SAAccessory acc, String containerId, String aleName, String profileVersion) {
        mPeerId = peerId;
        mAccessory = acc;
        mPeerAccessory = new SAPeerAccessory(acc);
        mContainerId = containerId;
        mAleName = aleName;
        mProfileVersion = profileVersion;
        mAccessoryId = SAAccessoryAccessor.getDefault().getAccessoryId(acc);
    }

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The write order must match createFromParcel: accessory, container id, app name, peer id,
        // profile version. The accessory id is not written.
        dest.writeParcelable(mAccessory, flag);
        dest.writeString(mContainerId);
        dest.writeString(mAleName);
        dest.writeString(mPeerId);
        dest.writeString(mProfileVersion);
    }

    /**
     * Creates <code>SAPeerAgent</code> instances from a parcel.
     */
    public static final Parcelable.Creator<SAPeerAgent> CREATOR = new Parcelable.Creator<SAPeerAgent>()
    {

        @Override
        public SAPeerAgent[] newArray(int size) {
            return new SAPeerAgent[size];
        }

        @Override
        public SAPeerAgent createFromParcel(Parcel source) {
            // Fields are read back in writeToParcel order. The SAAccessory class loader is passed
            // so the nested parcelable can be resolved.
            SAAccessory accessory = source.readParcelable(SAAccessory.class.getClassLoader());
            String containerId = source.readString();
            String aleName = source.readString();
            String peerId = source.readString();
            String profileVersion = source.readString();
            // The five-argument constructor rebuilds the accessory id and SAPeerAccessory from the
            // unparcelled accessory.
            return new SAPeerAgent(peerId, accessory, containerId, aleName, profileVersion);
        }
    };
}
