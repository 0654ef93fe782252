package com.samsung.accessory.safiletransfer;

/**
 * The transfer state (FileTransferUtil's FT_* values), shared by an agent and its CommandManager.
 */
public class CurrentState {

	private volatile int mState = FileTransferUtil.FT_DORMANT_STATE;

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}
}
