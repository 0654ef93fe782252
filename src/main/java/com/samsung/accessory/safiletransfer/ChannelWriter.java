package com.samsung.accessory.safiletransfer;

/**
 * Writes one command on the command channel; false when nothing was sent.
 */
public interface ChannelWriter {

	boolean write(byte[] data);
}
