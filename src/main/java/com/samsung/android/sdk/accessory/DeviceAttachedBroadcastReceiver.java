/*
 * Relays accessory attach and detach broadcasts to every service class that SAConfigUtil lists as
 * a service end point. For either action it loops over the list, points the received Intent at
 * each class in turn and starts that service with it. Other actions are ignored, and an empty list
 * starts nothing.
 */
package com.samsung.android.sdk.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public final class DeviceAttachedBroadcastReceiver extends BroadcastReceiver {
    private String TAG = "DeviceAttachedBroadcastReceiver";

    @Override
    public void onReceive(final Context aContext, final Intent aIntent) {
        Log.i(TAG, "Intent action is " + aIntent.getAction());

        SAConfigUtil uConfigUtils = SAConfigUtil.getDefaultInstance(aContext);
        List<String> uProviderList = uConfigUtils.getListOfServiceEndPoints();

        Iterator<String> itr = uProviderList.iterator();

        // The attach action is matched ignoring case, the detach action exactly.
        if (aIntent.getAction().equalsIgnoreCase("android.accessory.device.action.ATTACHED")) {
            for (; itr.hasNext(); ) {
                String uClassNameInstantiated = itr.next();
                Log.v(TAG, "Consumer IntentService class: " + uClassNameInstantiated);

                // The same Intent is retargeted on each pass, so the broadcast's action and extras
                // reach each service.
                aIntent.setClassName(aContext, uClassNameInstantiated);
                aContext.startService(aIntent);
            }
        } else if (aIntent.getAction().equals("android.accessory.device.action.DETACHED")) {
            for (; itr.hasNext(); ) {
                String uClassNameInstantiated = itr.next();
                Log.v(TAG, "IntentService class: " + uClassNameInstantiated);

                aIntent.setClassName(aContext, uClassNameInstantiated);
                aContext.startService(aIntent);
            }
        }


    }

}
