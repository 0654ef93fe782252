/*
 * Declares reads and writes on SAServiceDescription that this package needs, plus a factory that
 * builds one from profile id, provider id, channel descriptions, role, transport type, friendly
 * name and a major and minor version. Code here calls getDefault and then the protected methods,
 * which Java allows within the same package.
 */
package com.samsung.android.sdk.accessory;

import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;

import java.util.List;

public abstract class SAServiceDescriptionAccessor {
    protected abstract String getProviderId(SAServiceDescription serviceDescription);

    protected abstract String getServiceProfileId(SAServiceDescription serviceDescription);

    protected abstract List<SAServiceChannelDescription> getChannelsSupported(SAServiceDescription serviceDescription);

    protected abstract int getTransportId(SAServiceDescription serviceDescription);

    protected abstract int getRole(SAServiceDescription serviceDescription);

    protected abstract void setContainerid(SAServiceDescription serviceDescription, String containerid);

    protected abstract String getFriendlyName(SAServiceDescription serviceDescription);

    protected abstract String getContainerId(SAServiceDescription serviceDescription);

    protected abstract String getAspVersion(SAServiceDescription serviceDescription);

    protected abstract boolean validate(SAServiceDescription serviceDescription);

    /**
     * Takes major and minor version as separate ints, unlike getAspVersion, which returns a
     * String.
     */
    protected abstract SAServiceDescription makeServiceDescription(String serviceProfileId, String providerId,
            List<SAServiceChannelDescription> serviceChannelDescriptions, int role, int transportType,
            String friendlyName, int majorVersion, int minorVersion);

    public static SAServiceDescriptionAccessor DEFAULT;

    /**
     * Checks DEFAULT first so the class load runs only while nothing is installed; with assertions
     * disabled, a DEFAULT still unset after loading comes back as null.
     */
    public static SAServiceDescriptionAccessor getDefault() {
        if (DEFAULT != null) {
            return DEFAULT;
        }
        // Loading SAServiceDescription runs its static initializer, which sets DEFAULT
        Class<?> jls = SAServiceDescription.class;
        try {
            Class.forName(jls.getName(), true, jls.getClassLoader());
        } catch (ClassNotFoundException ex) {
            assert false : ex;
        }
        assert DEFAULT != null : "The DEFAULT field must be initialized";
        return DEFAULT;
    }
}
