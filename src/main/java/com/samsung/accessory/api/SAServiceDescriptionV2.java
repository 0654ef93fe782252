/*
 * Wraps an SAServiceDescription for parceling with extra fields. It writes an SDK version string,
 * then the description's own parcel layout, then the service limit and timeout, and CREATOR reads
 * them back in the same order.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SAServiceDescriptionV2 implements Parcelable {

    private SAServiceDescription mServiceDescription;

    /**
     * Leaves the description null, so calling writeToParcel on this instance would throw.
     */
    SAServiceDescriptionV2() {

    }

    public SAServiceDescriptionV2(SAServiceDescription sd) {
        mServiceDescription = sd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {

        String SDK_VERSION = "2.0.18" + "." + "4";
        out.writeString(SDK_VERSION);
        // The base layout omits limit and timeout, so they follow it here, and any reader must
        // consume them in this order.
        mServiceDescription.writeToParcel(out, flag);
        out.writeInt(mServiceDescription.getServiceLimit());
        out.writeInt(mServiceDescription.getServiceTimeout());
    }

    public static final Creator<SAServiceDescriptionV2> CREATOR =
        new Creator<SAServiceDescriptionV2>() {
            @Override
            public SAServiceDescriptionV2 createFromParcel(Parcel in) {

                // skip the SDK version string
                in.readString();

                // The version string has already been discarded, and the base CREATOR rebuilds
                // limit and timeout as 0 before the next two ints overwrite them.
                SAServiceDescription sdt = SAServiceDescription.CREATOR.createFromParcel(in);
                int serviceLimit = in.readInt();
                sdt.setServiceLimit(serviceLimit);
                int serviceTimeout = in.readInt();
                sdt.setServiceTimeout(serviceTimeout);

                SAServiceDescriptionV2 serviceDescriptionV2 = new SAServiceDescriptionV2(sdt);

                return serviceDescriptionV2;
            }

            @Override
            public SAServiceDescriptionV2[] newArray(int size) {
                return new SAServiceDescriptionV2[size];
            }
        };
}
