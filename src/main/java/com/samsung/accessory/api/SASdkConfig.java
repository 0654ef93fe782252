/*
 * Looks up the installed Accessory Framework package once, at construction, and keeps its
 * versionCode for getFrameworkVersion. ACCESSORY_FRAMEWORK_PACKAGE is a non-final static that
 * SAGenericAdapter also binds to, so changing it moves both the version check and the binding.
 */
package com.samsung.accessory.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.accessory.SAException;

/**
 * 
 * This class reads the version of the Accessory Framework installed on the device.
 *
 */
public class SASdkConfig {
	public static final int VERSION_CODE = 2;
	public static final String VERSION_NAME = "2.0.18.4";
	public static final int ERROR_FRAMEWORK_NOT_INSTALLED = -1;
	public static final int ACCESSORY_FRAMEWORK_VERSION_1 = 1;
	public static final int ACCESSORY_FRAMEWORK_VERSION_2 = 2;
	public static String ACCESSORY_FRAMEWORK_PACKAGE = "com.samsung.accessory";
	
	
	public int getFrameworkVersion() {
		return mFrameworkVersion;
	}

	private int mFrameworkVersion;
	
	public SASdkConfig(Context context) throws SAException{
		if(context == null){
			throw new IllegalArgumentException("Invalid Context");
		}
		PackageManager pm = context.getPackageManager();
		
		// A null PackageInfo and a NameNotFoundException both become the same SAException with
		// ERROR_FRAMEWORK_NOT_INSTALLED, so callers cannot tell the two cases apart.
		try {
			PackageInfo packageInfo = pm.getPackageInfo(ACCESSORY_FRAMEWORK_PACKAGE,0);
			if(packageInfo==null){
				throw new SAException(ERROR_FRAMEWORK_NOT_INSTALLED, "Accessory Framework Not installed");
			}
			else{
				mFrameworkVersion = packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new SAException(ERROR_FRAMEWORK_NOT_INSTALLED, "Accessory Framework Not installed");
		}
	
	}

}
