/*
 * Lets code in this package read and set SAAccessory members that are not public. The abstract
 * methods are implemented elsewhere, and callers reach them through getDefault. SAAgent, for
 * instance, uses the setters to copy the SSDU and APDU sizes and the padding length from a
 * connection intent onto the accessory.
 */
package com.samsung.android.sdk.accessory;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAServiceDescription;

import java.util.List;

/**
 * This class gives other packages access to SAAccessory's hidden members. Its implementation is
 * expected in DEFAULT, set when SAAccessory initializes.
 */
public abstract class SAAccessoryAccessor {
    protected abstract List<SAServiceDescription> getServicesSupported(SAAccessory accessory);

    protected abstract String getVendorId(SAAccessory accessory);

    protected abstract String getName(SAAccessory accessory);

    protected abstract long getAccessoryId(SAAccessory accessory);

    protected abstract String getProductId(SAAccessory accessory);

    protected abstract String getAccessoryName(SAAccessory accessory);

    protected abstract int getTransportType(SAAccessory accessory);

    protected abstract String getAddress(SAAccessory accessory);

    protected abstract int getSsduSize(SAAccessory accessory);

    protected abstract int getApduSize(SAAccessory accessory);

    protected abstract void setSsduSize(SAAccessory accessory, int ssduSize);

    protected abstract void setApduSize(SAAccessory accessory, int apduSize);

    protected abstract int getEncryptionPaddingLength(SAAccessory accessory);

    protected abstract void setEncryptionPaddingLength(SAAccessory accessory, int paddingLength);

    /**
     * Public, static and not volatile; getDefault reads it and returns it unchanged once it is
     * non-null.
     */
    public static SAAccessoryAccessor DEFAULT;

    public static SAAccessoryAccessor getDefault() {
        if (DEFAULT != null) {
            return DEFAULT;
        }
        // Loading SAAccessory runs its static initializer, which sets DEFAULT
        Class<?> jls = SAAccessory.class;
        try {
            // A class literal alone does not initialize SAAccessory, so forName with initialize
            // set to true is what runs its static initializer. If the class is already
            // initialized, this call does nothing, and DEFAULT stays as it was.
            Class.forName(jls.getName(), true, jls.getClassLoader());
        } catch (ClassNotFoundException ex) {
            assert false : ex;
        }
        // With assertions disabled, as they normally are on Android, neither assert runs, and the
        // method returns DEFAULT as it stands, null included.
        assert DEFAULT != null : "The DEFAULT field must be initialized";
        return DEFAULT;
    }
}
