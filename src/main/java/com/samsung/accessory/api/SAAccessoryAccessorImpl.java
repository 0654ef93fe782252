/*
 * Forwards each SDK-side accessor call straight to the matching package-private member of the
 * given SAAccessory, so code outside this package can read and adjust accessories. SAAccessory
 * installs an instance as SAAccessoryAccessor.DEFAULT in its static initializer. Nothing is cached
 * or checked here.
 */
package com.samsung.accessory.api;

import com.samsung.android.sdk.accessory.SAAccessoryAccessor;

import java.util.List;

/**
 * A null device argument reaches the SAAccessory call and throws NullPointerException.
 */
class SAAccessoryAccessorImpl extends SAAccessoryAccessor {

	@Override
	protected List<SAServiceDescription> getServicesSupported(SAAccessory device) {
		return device.getServicesSupported();
	}

	@Override
	protected String getVendorId(SAAccessory device) {
		return device.getVendorId();
	}

	@Override
	protected String getName(SAAccessory device) {
		return device.getName();
	}

	@Override
	protected long getAccessoryId(SAAccessory device) {
		return device.getId();
	}

	@Override
	protected String getProductId(SAAccessory device) {
		return device.getProductId();
	}

	/**
	 * Returns the same value as getName, since both read the accessory's name field.
	 */
	@Override
	protected String getAccessoryName(SAAccessory device) {
		return device.getName();
	}
	
	@Override
	protected int getTransportType(SAAccessory device) {
		return device.getTransportType();
	}
	
	@Override
	protected String getAddress(SAAccessory device) {
		return device.getAddress();
	}
	
	@Override
	protected int getSsduSize(SAAccessory accessory) {
		return accessory.getSsduSize();
	}

	@Override
	protected int getApduSize(SAAccessory accessory) {
		return accessory.getApduSize();
	}

	/**
	 * The size setters keep SAAccessory's fallback, so values of zero or less become the default
	 * sizes.
	 */
	@Override
	protected void setSsduSize(SAAccessory accessory, int ssduSize) {
		accessory.setSsduSize(ssduSize);
	}

	@Override
	protected void setApduSize(SAAccessory accessory, int apduSize) {
		accessory.setApduSize(apduSize);
	}

	@Override
	protected int getEncryptionPaddingLength(SAAccessory accessory) {
		return accessory.getEncryptionPaddingLength();
	}

	/**
	 * Negative padding lengths are stored as 0.
	 */
	@Override
	protected void setEncryptionPaddingLength(SAAccessory accessory, int paddingLength) {
		accessory.setEncryptionPadding(paddingLength);
	}	
}
