/*
 * Describes one discovered accessory: its id, name, address, role, transport, state, vendor and
 * product ids and the services it offers, plus per-device SSDU, APDU and padding sizes. It crosses
 * processes as a Parcelable, so writeToParcel and the Parcel constructor must keep the same field
 * order. The sizes and padding are not in that stream, so a parcel-built instance starts with
 * defaults and SAAccessoryV2 carries them separately. The static block installs an accessor
 * through which code in the SDK package reaches the package-private getters and setters.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.samsung.android.sdk.accessory.SAAccessoryAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the SAAccessory device that is discovered. 
 * All required information about the accessory can be requested using this 
 * object.
 */
public class SAAccessory implements Parcelable {

	/**
	 * Role values; the Parcel constructor turns any role above ACCESSORY_ROLE_CLIENT, for example
	 * 7, into ACCESSORY_ROLE_UNKNOWN.
	 */
	static final int ACCESSORY_ROLE_UNKNOWN = 0;

	static final int ACCESSORY_ROLE_SERVER = 1;

	static final int ACCESSORY_ROLE_CLIENT = 2;
	
	/**
	 * State values; a parceled state above ACCESSORY_STATE_INVALID is reset to
	 * ACCESSORY_STATE_UNKNOWN.
	 */
	static final int ACCESSORY_STATE_UNKNOWN = 0;

	static final int ACCESSORY_STATE_CONNECTING = 1;

	static final int ACCESSORY_STATE_CONNECTED = 2;

	static final int ACCESSORY_STATE_DISCONNECTED = 3;
	
	static final int ACCESSORY_STATE_INITIALIZED = 4;
	
	static final int ACCESSORY_STATE_DISCONNECTING = 5;
	
	static final int ACCESSORY_STATE_INVALID = 6;	

	/**
	 * The values 1, 2, 4 and 8 are distinct bits, and TRANSPORT_ALL is 255, with all eight low
	 * bits set.
	 */
	static final int TRANSPORT_NONE = 0;

	static final int TRANSPORT_WIFI = 1;

	static final int TRANSPORT_BT = 2;

	static final int TRANSPORT_BLE = 4;

	/**
	 * Given to every new instance, and restored whenever a size of zero or less is set.
	 */
	public static final int DEFAULT_SSDU_SIZE = 65529;

	public static final int DEFAULT_APDU_SIZE = 1048576; // 1 MB
		
	public static final String EXTRA_APDU_SIZE = "android.accessory.device.extra.ApduSize";

	public static final String EXTRA_SSDU_SIZE = "android.accessory.device.extra.SsduSize";	
		
	public static final String EXTRA_PADDING_LENGTH ="android.accessory.device.extra.PaddingLength";

	static final int TRANSPORT_USB = 8;

	static final int TRANSPORT_ALL = 255;

	public static final String ACTION_ACCESSORY_ATTACHED = "android.accessory.device.action.ATTACHED";

	public static final String ACTION_ACCESSORY_DETACHED = "android.accessory.device.action.DETACHED";

	public static final String EXTRA_DEVICE = "android.accessory.device.extra.Accessory";

	public static final String ACTION_CONSUMER_AVAILABLE = "android.accessory.service.consumer.AVAILABLE";
	
	static final String EXTRA_PRIMARY_SERVICE_KEY = "android.accessory.device.extra.PrimaryServiceKey";

	// Registers the accessor through which the SDK package reaches this class
	static {
		SAAccessoryAccessor.DEFAULT = new SAAccessoryAccessorImpl();
	}
	
	public static final Parcelable.Creator<SAAccessory> CREATOR = new Parcelable.Creator<SAAccessory>() {
		public SAAccessory createFromParcel(Parcel in) {
			return new SAAccessory(in);
		}

		public SAAccessory[] newArray(int size) {
			return new SAAccessory[size];
		}
	};
	
	/**
	 * Always true, since every constructor either sets it to true or delegates to one that does.
	 */
	final boolean mbIsAuthenticated;	

	private long mId;

	/**
	 * Created here so the Parcel constructor has a list for readList to append into; the main
	 * constructor replaces it with the supplied list, or with a new empty list when given null.
	 */
	private List<SAServiceDescription> mListServices = new ArrayList<SAServiceDescription>();

	private String mName;

	private int mType;

	private String mAddress;

	private int mRole;

	private int mState;

	private String mVendorId;

	private String mProductId;

	private SAAdapter mAdapter;

	private int mSSDUSize;

	private int mAPDUSize;

	private int mEncryptionPadding;

	int getTransportType() {
		return mType;
	}

	long getId() {
		return mId;
	}

	int getRole() {
		return mRole;
	}

	int getState() {
		return mState;
	}

	String getName() {
		return mName;
	}
	
	void setName(String name) {
		mName=name;
	}
	
	String getAddress() {
		return mAddress;
	}	

	/**
	 * Returns the live list rather than a copy, so a caller that changes it changes this
	 * accessory.
	 */
	List<SAServiceDescription> getService() {
		return this.mListServices;
	}

	SAAccessory(long id, String name, String addr,
			List<SAServiceDescription> serviceDescList, int role, int type,
			int state, String vendorId, String productId) {
		mbIsAuthenticated = true;
		this.mId = id;
		this.mName = name;
		this.mAddress = addr;
		this.mListServices = (serviceDescList == null) ? new ArrayList<SAServiceDescription>()
				: serviceDescList;
		this.mRole = role;
		this.mType = type;
		this.mState = state;
		this.mVendorId = vendorId;
		this.mProductId = productId;
		this.mSSDUSize = DEFAULT_SSDU_SIZE;
		this.mAPDUSize = DEFAULT_APDU_SIZE;
		this.mEncryptionPadding = 0;
	}	

	SAAccessory(Parcel in) {
		mbIsAuthenticated = true;
		mId = in.readLong();
		mName = in.readString();
		mAddress = in.readString();
		// Must sit at the same position in the sequence as writeList in writeToParcel, or every
		// later field is read from the wrong place.
		in.readList(mListServices, SAServiceDescription.class.getClassLoader());
		mRole = in.readInt();
		if(mRole > ACCESSORY_ROLE_CLIENT) {
			mRole = ACCESSORY_ROLE_UNKNOWN;
		}
		mType = in.readInt();
		mState = in.readInt();
		if(mState > ACCESSORY_STATE_INVALID) {
			mState = ACCESSORY_STATE_UNKNOWN;
		}
		mVendorId = in.readString();
		mProductId = in.readString();
		// None of these three values is in the parcel, so they start at their defaults here.
		mSSDUSize = DEFAULT_SSDU_SIZE;
		mAPDUSize = DEFAULT_APDU_SIZE;
		mEncryptionPadding = 0;
	}

	/**
	 * Copies another accessory's fields, but always sets the role to unknown and resets sizes and
	 * padding to defaults. The service list is shared rather than copied, because getService
	 * returns the live list and the main constructor keeps any non-null list as given.
	 */
	SAAccessory(SAAccessory acc) { 
		this(acc.getId(), acc.getName(), acc.getAddress(), acc.getService(),
				ACCESSORY_ROLE_UNKNOWN, acc.getTransportType(), 
				acc.getState(), acc.getVendorId(), acc.getProductId());
	}

	/**
	 * Same as the main constructor, with the role fixed at ACCESSORY_ROLE_UNKNOWN.
	 */
	@SuppressWarnings("unused")
	SAAccessory(long id, String name, String addr,
			List<SAServiceDescription> serviceDescList, int type, int state,
			String vendorId, String productId) {
		this(id, name, addr, serviceDescList, ACCESSORY_ROLE_UNKNOWN, type,
				state, vendorId, productId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match the Parcel constructor exactly; sizes and padding are left out
		// and travel through SAAccessoryV2.
		out.writeLong(mId);
		out.writeString(mName);
		out.writeString(mAddress);
		out.writeList(mListServices);
		out.writeInt(mRole);
		out.writeInt(mType);
		out.writeInt(mState);
		out.writeString(mVendorId);
		out.writeString(mProductId);
	}

	@Override
	public String toString() {

		return "ID " + mId + "Name " + mName + "Address " + mAddress + "List"
				+ mListServices.toString() + "Role " + mRole + "Type " + mType
				+ "State " + mState + " Vendor :" + mVendorId + " Product :"
				+ mProductId +  " SSDU Sizs :" + mSSDUSize + " SPDU Size :"+ mAPDUSize +" Encryption Padding :" + mEncryptionPadding ;
	}

	String getVendorId() {
		return mVendorId;
	}

	void setVendorId(String vendorId) {
		this.mVendorId = vendorId;
	}

	String getProductId() {
		return mProductId;
	}

	void setProductId(String productId) {
		this.mProductId = productId;
	}
			
	int getApduSize() {
		return mAPDUSize;
	}

	/**
	 * Input of zero or less, such as 0 or -5, falls back to DEFAULT_APDU_SIZE, 1048576.
	 */
	void setApduSize(int maxAPDUSize) {
		if (maxAPDUSize <= 0) {
			mAPDUSize = DEFAULT_APDU_SIZE;
		} else {
			mAPDUSize = maxAPDUSize;
		}
	}

	int getSsduSize() {
		return mSSDUSize;
	}

	/**
	 * Input of zero or less falls back to 65529; any positive value is stored unchanged.
	 */
	void setSsduSize(int ssduSize) {		
		if (ssduSize <= 0) {
			this.mSSDUSize = DEFAULT_SSDU_SIZE;
		} else {
			this.mSSDUSize = ssduSize;
		}
	}

	int getEncryptionPaddingLength() {
		return mEncryptionPadding;
	}

	/**
	 * Negative lengths become 0; zero and positive lengths are kept as given.
	 */
	void setEncryptionPadding(int encryptionPaddingLength) {
		if (encryptionPaddingLength < 0) {
			mEncryptionPadding = 0;
		} else {
			mEncryptionPadding = encryptionPaddingLength;
		}
	}	
	
	/**
	 * Returns the local list when it exists. Otherwise it asks the framework through the adapter's
	 * connection proxy, passing the proxy's client id and this accessory's id. It returns null
	 * when the proxy or its service is missing, or when the remote call throws.
	 */
	List<SAServiceDescription> getServicesSupported() {
		if (this.mListServices != null) {
			return this.mListServices;
		} else {
			try {
				AccessoryServiceConnectionProxy proxy = mAdapter
						.getConnectionProxy();
				if ((proxy != null) && (proxy.getService() != null)) {
					return proxy.getService().getServicesSupported(
							proxy.getClientId(), mId);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
