package com.samsung.accessory.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Keeps two things of Android that Robolectric leaves out. A started service's intent is copied at
 * the call (Android parcels it), so a caller may reuse its intent for the next service, as the
 * SDK's receivers do; and a bind gives the host the chance to create the service it names
 * (BIND_AUTO_CREATE). Robolectric lists binds among the started services: the intents that were
 * really started are kept in STARTED.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceCallsShadow extends ShadowContextImpl {

    static final Set<Intent> STARTED = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>()));

    static volatile Consumer<Intent> onBind;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        Intent copy = new Intent(service);
        STARTED.add(copy);
        return super.startService(copy);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        Consumer<Intent> hook = onBind;
        if (hook != null) {
            hook.accept(service);
        }
        return super.bindService(service, connection, flags);
    }
}
