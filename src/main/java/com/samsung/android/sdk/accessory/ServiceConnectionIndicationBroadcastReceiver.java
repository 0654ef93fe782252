package com.samsung.android.sdk.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

/**
 * A <code>ServiceConnectionIndicationBroadcastReceiver</code> is the broadcast
 * receiver class for Android system. The class extends the Broadcast receiver
 * type defined in the Android system.
 */
public final class ServiceConnectionIndicationBroadcastReceiver extends BroadcastReceiver {
    private String TAG = ServiceConnectionIndicationBroadcastReceiver.class.getSimpleName();

    @Override
    /**
     * The method is intended for broadcast receiver to inform when intent
     * broadcast is received.
     *
     * @param <code>context</code> the framework object
     * @param <code>intent</code> carries information for interaction
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        Log.i(TAG, "Intent action is " + intent.getAction());

        String strDeviceActionServiceConnIndication = "android.accessory.service.action.ACCESSORY_SERVICE_CONNECTION_IND";
        // The action is matched ignoring case. Any other action is dropped without further work.
        if (intent.getAction().equalsIgnoreCase(strDeviceActionServiceConnIndication)) {
            String registeredKey = intent.getStringExtra("android.accessory.device.extra.ServiceProviderKey");
            // The provider key maps to the class name of the service to start, kept in the private
            // "AccessoryPreferences" file.
            SharedPreferences agentPref = context.getSharedPreferences("AccessoryPreferences",
                                                                       Context.MODE_PRIVATE);
            Log.d(TAG, "registered key to be checked in the preferences is " + registeredKey);
            // Null when the key has no entry or the extra is absent. Both cases lead to the
            // restore path.
            String implClassName = agentPref.getString(registeredKey, null);
            if (implClassName == null) {
                Log.e(TAG, "ImplClassName is NULL in preferences, Restoring it from the framework");
                Log.v(TAG, "Registered key is " + registeredKey);
                Log.v(TAG, "Peer key is " + intent.getStringExtra("android.accessory.device.extra.ServiceConsumerKey"));
                // Ask every service end point listed by SAConfigUtil to restore its data
                try {
                    SAConfigUtil uConfigUtils = SAConfigUtil.getDefaultInstance(context);
                    List<String> uProviderList = uConfigUtils.getListOfServiceEndPoints();
                    for (String uClassNameInstantiated : uProviderList) {
                        // setAction changes this same intent, so every service gets the
                        // DATA_RESTORE action together with the original extras. Each pass only
                        // replaces the target component.
                        intent = intent.setAction("com.samsung.accessory.action.DATA_RESTORE");
                        intent.setClassName(context, uClassNameInstantiated);
                        context.getApplicationContext().startService(intent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Data restore of the service end points failed", e);
                }
            } else {
                // An explicit component sends the original connection intent, action unchanged, to
                // the class named in the preferences.
                intent.setClassName(context, implClassName);
                context.startService(intent);
            }
        }
    }
}
