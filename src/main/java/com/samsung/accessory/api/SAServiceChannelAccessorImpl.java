/*
 * Connects the SDK package's abstract SAServiceChannelAccessor to SAServiceChannel's
 * package-private members. Each override simply forwards to the channel method of the same name.
 * SAServiceChannel's static initializer installs one instance as the accessor's DEFAULT.
 */
package com.samsung.accessory.api;

import android.os.ResultReceiver;

import com.samsung.android.sdk.accessory.SAServiceChannelAccessor;

import java.io.IOException;

class SAServiceChannelAccessorImpl extends SAServiceChannelAccessor {

	@Override
	protected boolean write(SAServiceChannel channel, byte[] data) throws IOException {
		return channel.write(data);
	}

	@Override
	protected SAServiceChannel makeServiceChannel(long channelId, SAAdapter adapter,
			SAServiceChannel.EventCallback eventCallback) {
	    // This uses the listener constructor, so the channel starts its own DataReceiver thread,
	    // which lasts until close.
	    return new SAServiceChannel(channelId,adapter,eventCallback);
	}

	@Override
	protected void setConnectionId(SAServiceChannel channel, String ConnectionId) {
	        channel.setConnectionId(ConnectionId);
	}


	@Override
	protected ResultReceiver getResultReceiver2BRegistered(SAServiceChannel channel) {
		return channel.getResultReceiver2BRegistered();
	}

	@Override
	protected long getChannelId(SAServiceChannel channel) {
	   return channel.getChannelId();
	}

	@Override
	protected void close(SAServiceChannel channel) {
	    channel.close();
	}
}
