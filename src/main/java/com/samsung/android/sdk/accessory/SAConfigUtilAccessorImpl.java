/*
 * Forwards SAConfigUtilAccessor's calls unchanged to SAConfigUtil's package-private methods;
 * SAConfigUtil's static initializer installs it as the accessor's DEFAULT.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.accessory.api.SAConfigUtilAccessor;

import java.util.List;

class SAConfigUtilAccessorImpl extends SAConfigUtilAccessor {


	@Override
	protected SAConfigUtil getDefaultInstance(Context context) {
		
		return SAConfigUtil.getDefaultInstance(context);
	}

	@Override
	protected List<String> getListOfServiceEndPoints(SAConfigUtil omUtil) {
		return omUtil.getListOfServiceEndPoints();
			
	}

		
}
