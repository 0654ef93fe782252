/*
 * On the register-after-install broadcast, starts each service class that SAConfigUtil lists as a
 * service end point, passing along the received Intent retargeted to that class. Any other action
 * does nothing, and the configuration is read only once the action matches.
 */
package com.samsung.android.sdk.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class RegisterUponInstallReceiver extends BroadcastReceiver {
    private static String TAG = "RegisterUponInstallReceiver";

    @Override
    public void onReceive(final Context aContext, final Intent aIntent) {


        if (aIntent.getAction().equals("android.accessory.device.action.REGISTER_AFTER_INSTALL")) {
            Log.i(TAG, "ACTION_REGISTER_UPON_INSTALL ");
            SAConfigUtil uConfigUtils = SAConfigUtil.getDefaultInstance(aContext);
            List<String> uProviderList = uConfigUtils.getListOfServiceEndPoints();
            Iterator<String> itr = uProviderList.iterator();
            while (itr.hasNext()) {
                String uClassNameInstantiated = itr.next();
                Log.v(TAG, "IntentService class: " + uClassNameInstantiated);
                // Only the target component changes between passes; the action stays, so each
                // service sees the register-after-install action.
                aIntent.setClassName(aContext, uClassNameInstantiated);
                aContext.startService(aIntent);
            }

        }
    }

}
