/*
 * Forwards each SAServiceDescriptionAccessor hook to the matching package-private member of
 * SAServiceDescription, so code outside this package can build descriptions, set their container
 * id, validate them and read back their fields.
 */
package com.samsung.accessory.api;

import com.samsung.android.sdk.accessory.SAServiceDescriptionAccessor;

import java.util.List;

class SAServiceDescriptionAccessorImpl extends SAServiceDescriptionAccessor
{
    /**
     * Uses the public eight-argument constructor, so container and provider ids start as empty
     * strings while limit and timeout come from the arguments.
     */
    @Override
    protected SAServiceDescription makeServiceDescription(String friendlyName, String aspVersion, List<SAServiceChannelDescription> channelDescriptions, int role, int ConectivtyFlag,String profileId, int ServiceLimit,int servicTimeout )
    {
        return new SAServiceDescription(friendlyName,aspVersion,channelDescriptions,role,ConectivtyFlag,profileId,ServiceLimit, servicTimeout);
    }

    @Override
    protected void setContainerid(SAServiceDescription uDescription, String uContainerId)
    {
        uDescription.setContainerId(uContainerId);
    }

    /**
     * True only when name and profile id are non-empty, the channel list is non-null with every
     * entry valid, the ASP version parses as a float, and the flags are 1 to 15 or 255; a null
     * name or profile id throws.
     */
    @Override
    protected boolean validate(SAServiceDescription uDescription)
    {
        return  uDescription.validate();
    }
    @Override
    protected String getServiceProfileId(SAServiceDescription uDescription)
    {
        return  uDescription.getServiceProfileId();
    }
    @Override
    protected String getProviderId(SAServiceDescription uDescription)
    {
        return  uDescription.getProviderId();
    }
    @Override
    protected int getRole(SAServiceDescription uDescription)
    {
        return  uDescription.getRole();
    }

    @Override
    protected int getTransportId(SAServiceDescription uDescription)
    {
        return  uDescription.getTransportId();
    }
    @Override
    protected String getFriendlyName(SAServiceDescription uDescription)
    {
        return  uDescription.getFriendlyName();
    }
    /**
     * A null channel list is replaced by a new empty list, which the description keeps.
     */
    @Override
    protected List<SAServiceChannelDescription> getChannelsSupported(SAServiceDescription uDescription)
    {
        return  uDescription.getChannelsSupported();
    }
    @Override
    protected String getContainerId(SAServiceDescription uDescription)
    {
        return  uDescription.getContainerId();
    }
    @Override
    protected String getAspVersion(SAServiceDescription uDescription)
    {
        return  uDescription.getAspVersion();

    }

}
