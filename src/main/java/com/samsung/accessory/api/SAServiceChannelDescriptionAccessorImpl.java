/*
 * Adapts the accessor's protected hooks to SAServiceChannelDescription, so code holding only the
 * accessor can build channel descriptions, with or without QoS values, and read their channel ids.
 */
package com.samsung.accessory.api;

import com.samsung.android.sdk.accessory.SAServiceChannelDescriptionAccessor;

class SAServiceChannelDescriptionAccessorImpl extends SAServiceChannelDescriptionAccessor {

	@Override
	protected SAServiceChannelDescription makeServiceChannelDescription(
			int Channelid) {
		return new SAServiceChannelDescription(Channelid);
	}

	@Override
	protected SAServiceChannelDescription makeServiceChannelDescription(
			int Channelid, int QosPriority, int QosDataRate, int QosType) {
		return new SAServiceChannelDescription(Channelid, QosPriority,
				QosDataRate, QosType);
	}

	/**
	 * Returns the description's own getChannelId value; a null argument throws
	 * NullPointerException.
	 */
	@Override
	protected int getChannelId(SAServiceChannelDescription uChannelDescription) {
		return uChannelDescription.getChannelId();
	}

}
