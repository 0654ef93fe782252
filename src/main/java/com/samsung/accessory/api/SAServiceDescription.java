package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.sdk.accessory.SAServiceDescriptionAccessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Container to hold the Service Description Information
 * <div
 * ><b>Note:</b> Provider<code>SAROLE_PROVIDER</code>and Consumer<code>SAROLE_CONSUMER</code>
 * are considered as roles.</div>
 *
 */

public class SAServiceDescription implements Parcelable
{
    /**
     * Defines the role for a provider.
     */
    public static final int SAROLE_PROVIDER  = 0;
    /**
     * Defines the role for a consumer.
     */
    public static final int SAROLE_CONSUMER  = 1;

    /**
     * Defines the service limit for any number of connections for a provider
     */
    public static final int SERVICE_LIMIT_ANY  = 0;
    /**
     * Defines the service limit for only one connection for a provider
     * across accessories
     */
    public static final int SERVICE_LIMIT_ONE_ACCESSORY  = 1;

    /**
     * Defines the service limit for only one connection for a provider
     * across peer agents
     */
    public static final int SERVICE_LIMIT_ONE_PEERAGENT  = 2;

    private String mFriendlyName;
    private String mProfileId;
    private int    mRole;

    private String mContainerId;
    private int    mServiceLimit;
    private int    mServiceTimeout;

    private int    mConnectivityFlags;
    private String mProviderId;
    private String mAspVersion;

    /**
     * Every constructor replaces this default, possibly with null. getChannelsSupported restores
     * an empty list in that case.
     */
    private List<SAServiceChannelDescription> mChannelDescriptions = new ArrayList<SAServiceChannelDescription>();
    protected static final String SDK_VERSION           = "SDK_VERSION";
    /**
     * Registers the accessor on class load, so descriptions can be built and read through it
     * without public access.
     */
    static
    {
        SAServiceDescriptionAccessor.DEFAULT = new SAServiceDescriptionAccessorImpl();
    }

    /**
     * Sets the information for the service to be used with the createService
     * call
     * @param friendlyName : A friendly Name that identifies a service
     * @param aspVersion : Application Service Profile Version
     * @param channelDescriptions : Describes the list of Channels
     *                              defined per service and associated with a service.
     * @param role :The role of the accessory application exposing the service.
     * @param flags :Transports supported by the service
     * @param profileId :The UUID of the Application Service Profile supported by the service.
     * A profile specifies how the service behaves and the messaging protocol for it
     *
     */
    SAServiceDescription(String friendlyName, String aspVersion, List<SAServiceChannelDescription> channelDescriptions, int role, int flags, String profileId)
    {
        // Container id and provider id start empty. Service limit and timeout start at 0, which
        // equals SERVICE_LIMIT_ANY.
        this.mRole  = role;
        this.mConnectivityFlags     = flags;
        this.mFriendlyName = friendlyName;
        mContainerId = "";
        this.mChannelDescriptions = channelDescriptions;
        this.mAspVersion  = aspVersion;
        this.mProfileId   =  profileId;
        this.mProviderId = "";
        mServiceLimit = 0;
        mServiceTimeout = 0;
    }

    /**
     * Used only by CREATOR. Its argument order differs from the other constructors: flags come
     * before the ids and role is last. Limit and timeout stay 0 because the base parcel does not
     * carry them.
     */
    SAServiceDescription(String friendlyName, String containerId, List<SAServiceChannelDescription> channelDescriptions, int flags, String providerId, String profileId, String aspVersion, int Role)
    {
        this.mConnectivityFlags = flags;
        this.mFriendlyName = friendlyName;
        this.mContainerId = containerId;
        this.mChannelDescriptions = channelDescriptions;
        this.mProviderId = providerId;
        this.mProfileId = profileId;
        this.mAspVersion = aspVersion;
        this.mRole= Role;
        mServiceLimit = 0;
        mServiceTimeout = 0;

    }

    /**
     * Sets the information for the service to be used with the createService
     * call
     * @param friendlyName : A friendly Name that identifies a service
     * @param aspVersion : Application Service Profile Version
     * @param channelDescriptions : Describes the list of Channels
     *                              defined per service and associated with a service.
     * @param role :The role of the accessory application exposing the service.
     * @param flags :Transports supported by the service
     * @param profileId :The UUID of the Application Service Profile supported by the service.
     * A profile specifies how the service behaves and the messaging protocol for it
     * @param serviceLimit the service limit policy for the service
     * @param serviceTimeout the service timeout for the service
     *
     */
    public SAServiceDescription(String friendlyName, String aspVersion, List<SAServiceChannelDescription> channelDescriptions, int role, int flags, String profileId, int serviceLimit, int serviceTimeout)
    {
        // Same as the package-private constructor, but it also sets the service limit and timeout.
        this.mRole  = role;
        this.mConnectivityFlags     = flags;
        this.mFriendlyName = friendlyName;
        this.mContainerId = "";
        this.mChannelDescriptions = channelDescriptions;
        this.mAspVersion  = aspVersion;
        this.mProfileId   =  profileId;
        this.mProviderId = "";
        this.mServiceLimit = serviceLimit;
        this.mServiceTimeout = serviceTimeout;
    }

    String getFriendlyName()
    {
        return mFriendlyName;
    }

    String getContainerId()
    {
        return mContainerId;
    }

    void setContainerId(String uValue)
    {
        mContainerId = uValue;
    }

    String getServiceProfileId()
    {
        return mProfileId;
    }

    int getTransportId()
    {
        return mConnectivityFlags;
    }

    String getProviderId()
    {
        return mProviderId;
    }
    String getAspVersion()
    {
        return mAspVersion;
    }

    int getRole()
    {
        return mRole;
    }

    /**
     * Get the Service limit configuration
     *
     * @return service limit configuration
     */

    public int getServiceLimit()
    {
        return mServiceLimit;
    }

    /**
     * Sets the service limit policy
     * @param policy the service limit policy
     *
     */
    void setServiceLimit(int policy)
    {
        this.mServiceLimit = policy;
    }

    /**
     * Get the Service timeout configuration
     *
     * @return service timeout configuration
     */

    int getServiceTimeout()
    {
        return mServiceTimeout;
    }
    /**
     * Sets the service timeout
     * @param timeout the service timeout
     *
     */
    void setServiceTimeout(int timeout)
    {
        this.mServiceTimeout = timeout;
    }

    List<SAServiceChannelDescription> getChannelsSupported()
    {
        // Callers never receive null. The stored list itself is returned, so changes made to it
        // change this description.
        if (this.mChannelDescriptions == null)
        {
            mChannelDescriptions = new ArrayList<SAServiceChannelDescription>();
        }
        return mChannelDescriptions;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    boolean validate()
    {
        // Friendly name and profile id must be non-null and non-empty. Checks short-circuit left
        // to right, so later validators run only when earlier ones pass.
        return mFriendlyName.length() != 0 && mProfileId.length() !=0 && validateChannels() && validateVersion() && validateConnectivityFlags();
    }

    /**
     * A null list is invalid. An empty list is valid because the loop never runs. The first
     * invalid channel ends the check with false.
     */
    private boolean validateChannels()
    {
        boolean retVal = false;
        if (mChannelDescriptions != null)
        {
            Iterator<SAServiceChannelDescription> itr = mChannelDescriptions.iterator();
            while (itr.hasNext())
            {
                SAServiceChannelDescription tmpRecord = itr.next();
                if(tmpRecord.validate()==false)
                {
                    return retVal;
                }
            }
            retVal=true;
        }
        return retVal;
    }
    /**
     * The version only has to parse as a float. For example, "2.0" passes but "2.0.1" throws and
     * fails.
     */
    private boolean validateVersion()
    {
        boolean retVal = false;
        try{
            Float.parseFloat(mAspVersion);
            retVal = true;
        } catch (NumberFormatException e)
        {
            return retVal;
        }
        return retVal;
    }
    private boolean validateProviderId()
    {
        boolean retVal = false;
        try{
            Long.parseLong(mProviderId);
            retVal = true;
        } catch (NumberFormatException e)
        {
            return retVal;
        }
        return retVal;
    }

    private boolean validateConnectivityFlags()
    {
        // Accepts 1 through 15 (0b0001 to 0b1111) or exactly 255. For example, 0, 16 and 254 are
        // all rejected.
        return (mConnectivityFlags > 0 && mConnectivityFlags <= 15) || mConnectivityFlags == 255 ;
    }

    @Override
    public void writeToParcel(Parcel out, int flag)
    {
        out.writeString(mFriendlyName);
        out.writeString(mContainerId);
        out.writeList(mChannelDescriptions);
        out.writeInt(mConnectivityFlags);
        out.writeString(mProviderId);
        out.writeString(mProfileId);
        out.writeString(mAspVersion);
        out.writeInt(mRole);

    }

    public static final Parcelable.Creator<SAServiceDescription> CREATOR =
            new Parcelable.Creator<SAServiceDescription>()
            {
                @Override
                public SAServiceDescription createFromParcel(Parcel in)
                {
                    SAServiceDescription sd = null;
                    String friendlyName = in.readString();
                    String containerID = in.readString();
                    List<SAServiceChannelDescription> channelTableDescription = new ArrayList<SAServiceChannelDescription>();
                    // Channel descriptions are read into a fresh list using their own class
                    // loader, so they unparcel outside the framework loader.
                    in.readList(channelTableDescription, SAServiceChannelDescription.class.getClassLoader());
                    int connectivityflags = in.readInt();
                    String providerId = in.readString();
                    String profileId  = in.readString();
                    String aspVersion = in.readString();
                    int role = in.readInt();
                    // Arguments follow the CREATOR-only constructor's order, not the order in
                    // which the fields were read.
                    sd = new SAServiceDescription(friendlyName, containerID, channelTableDescription, connectivityflags, providerId, profileId, aspVersion, role);
                    return sd;

                }

                @Override
                public SAServiceDescription[] newArray(int size)
                {
                    return new SAServiceDescription[size];
                }
            };

}
