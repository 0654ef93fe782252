/*
 * Wraps an SAAccessory and exposes its address, ID, name, product and vendor IDs, and transport
 * type, each read through SAAccessoryAccessor's default instance on every call. Only package code
 * can construct it, and getLocalAccessory returns the wrapped object.
 */
package com.samsung.android.sdk.accessory;

import com.samsung.accessory.api.SAAccessory;

public class SAPeerAccessory  {

	private SAAccessory mAccessory;
	public static final int TRANSPORT_WIFI = 1;
	public static final int TRANSPORT_BT = 2;
	public static final int TRANSPORT_BLE = 4;
	/**
	 * SAManagerAgent has no USB bit, so the configuration parser takes this value (8) when a
	 * transport element names TRANSPORT_USB.
	 */
	public static final int TRANSPORT_USB = 8;

	
	
	SAPeerAccessory(SAAccessory accessory){
		mAccessory =accessory;
		
	}
	
	public String getAddress() {
		return SAAccessoryAccessor.getDefault().getAddress(mAccessory);
	}
	
	public long getId() {
		return SAAccessoryAccessor.getDefault().getAccessoryId(mAccessory);
	}

	public String getName() {
		return SAAccessoryAccessor.getDefault().getAccessoryName(mAccessory);
	}

	public String getProductId() {
		return SAAccessoryAccessor.getDefault().getProductId(mAccessory);
	}

	public int getTransportType() {
		return SAAccessoryAccessor.getDefault().getTransportType(mAccessory);
	}
	public String getVendorId() {
		return SAAccessoryAccessor.getDefault().getVendorId(mAccessory);
	}
	
	SAAccessory getLocalAccessory(){
		return mAccessory;
	}

	
}
