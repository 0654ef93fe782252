/*
 * Gives SAPeerAgent internals (IDs and peer agent creation) a static hook, DEFAULT, that code here
 * can call through; getDefault returns DEFAULT at once if set, or else initializes SAPeerAgent
 * first.
 */
package com.samsung.accessory.api;

import com.samsung.android.sdk.accessory.SAPeerAgent;

public abstract class SAPeerAgentAccessor {
	public static SAPeerAgentAccessor DEFAULT;

	protected abstract long getAccessoryId(SAPeerAgent mSAPeerAgent);

	protected abstract String getPeerId(SAPeerAgent mSAPeerAgent);

	protected abstract String getContainerId(SAPeerAgent mSAPeerAgent);

	protected abstract SAPeerAgent makePeerAgent(String mPeerId, SAAccessory mAccessory, String mContainerId,
	        String mAppName, String mAppId);

	public static SAPeerAgentAccessor getDefault() {
		if (null != DEFAULT)
			return DEFAULT;

		@SuppressWarnings("rawtypes")
		Class c = SAPeerAgent.class;
		try {
			// Passing true runs SAPeerAgent's static initializers; if DEFAULT is still null and
			// assertions are off, getDefault returns null.
			Class.forName(c.getName(), true, c.getClassLoader());
		} catch (ClassNotFoundException ex) {
			assert false : ex;
		}

		assert DEFAULT != null : "The DEFAULT field must be initialized";
		return DEFAULT;
	}

}
