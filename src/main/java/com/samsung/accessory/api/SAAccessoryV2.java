/*
 * Wraps an SAAccessory so that its SSDU size, APDU size and encryption padding, which
 * SAAccessory's own parcel format omits, can cross processes. The stream is a version string, then
 * the plain SAAccessory fields, then those three ints in that order, and createFromParcel reads
 * them back in the same order.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SAAccessoryV2 implements Parcelable {

	public static final Parcelable.Creator<SAAccessoryV2> CREATOR = new Parcelable.Creator<SAAccessoryV2>() {

		@Override
		public SAAccessoryV2 createFromParcel(Parcel parcel) {
			// The version string is read and discarded without any check.
			parcel.readString();
			SAAccessory saAccessory = SAAccessory.CREATOR
					.createFromParcel(parcel);
			// These setters apply the accessory's fallbacks, so a 0 written by the sender becomes
			// the default size.
			saAccessory.setSsduSize(parcel.readInt());
			saAccessory.setApduSize(parcel.readInt());
			saAccessory.setEncryptionPadding(parcel.readInt());
			return new SAAccessoryV2(saAccessory);
		}

		@Override
		public SAAccessoryV2[] newArray(int n) {
			return new SAAccessoryV2[n];
		}
	};
	
	public static final String EXTRA_DEVICE_V2 = "android.accessory.device.extra.AccessoryV2";
	
	private static final String TAG = "SAAccessoryV2";	
	
	private SAAccessory mAccessory;
	
	public SAAccessoryV2(SAAccessory accessory) {
		mAccessory = accessory;
	}
	
	public SAAccessory getAccessory() {
		return mAccessory;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString("2.0.18.4");
		// With a null accessory, only the version string is written and an error is logged.
		if (null != mAccessory) {
			mAccessory.writeToParcel(parcel, flags);
			parcel.writeInt(mAccessory.getSsduSize());
			parcel.writeInt(mAccessory.getApduSize());
			parcel.writeInt(mAccessory.getEncryptionPaddingLength());
		} else {
			Log.e(TAG, "Write to parcel failed! Accessory instance is null");
		}
	}
}
