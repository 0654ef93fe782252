package com.samsung.accessory.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs Android's own ResultReceiver.send, so that its Handler is used and a copy that went through
 * a Parcel reaches the original (Robolectric's built-in shadow does neither).
 */
@Implements(ResultReceiver.class)
public class RealResultReceiverShadow {
    @RealObject ResultReceiver real;

    @Implementation
    protected void send(int code, Bundle data) {
        reflector(Real.class, real).send(code, data);
    }

    @ForType(ResultReceiver.class)
    interface Real {
        @Direct
        void send(int code, Bundle data);
    }
}
