/*
 * Describes one channel's QoS settings (priority, data rate and ordering type) and parcels them as
 * four ints in a fixed order. m_SessionId is not part of the parcel. The static initializer
 * registers an accessor so that the SDK package can use the package-private members.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.sdk.accessory.SAServiceChannelDescriptionAccessor;

public class SAServiceChannelDescription implements Parcelable {
	
	public static final int QosDataRate_High=1;
	public static final int QosDataRate_Low =0;
	
	public static final int QosPriority_High=2;
	public static final int QosPriority_Medium=1;
	public static final int QosPriority_Low=0;
	
	public static final int QosType_UnrestrictedDatagramInOrder=0;
	public static final int QosType_UnrestrictedDatagramUnOrder=1;
	public static final int QosType_RestrictedDatagramInOrder=2;
	public static final int QosType_RestrictedDatagramUnOrder=3;
	
	public static final int RELIABILITY_DISABLE=4;
	public static final int RELIABILITY_ENABLE=5;
		
	
	
	public static final Parcelable.Creator<SAServiceChannelDescription> CREATOR = new Parcelable.Creator<SAServiceChannelDescription>() {
        public SAServiceChannelDescription createFromParcel(Parcel in) {
        	// The reads follow writeToParcel's order: channel ID, priority, data rate, type.
        	int channelId = in.readInt();
        	int qosPriority = in.readInt();
        	int qosDataRate = in.readInt();
        	int qosType = in.readInt();     	
        	return new SAServiceChannelDescription(channelId,qosPriority,qosDataRate,qosType);
        }

        public SAServiceChannelDescription[] newArray(int size) {
            return null;
        }
    };
    
    static {
        SAServiceChannelDescriptionAccessor.DEFAULT = new SAServiceChannelDescriptionAccessorImpl();
    }
    
    int m_ChannelId;
    int m_QosPriority;
    int m_QosDataRate;
    int m_QosType;
    
    int m_SessionId;
    
    int getChannelId() {
    	return m_ChannelId;
    }
    
    /**
     * The defaults are low priority, low data rate and restricted unordered datagrams; for
     * example, ID 5 parcels as the ints 5, 0, 0, 3.
     */
    SAServiceChannelDescription(int Channelid) {
    	m_ChannelId= Channelid;
    	m_QosPriority=QosPriority_Low;
    	m_QosDataRate=QosDataRate_Low;
    	m_QosType=QosType_RestrictedDatagramUnOrder;
    	
    }
    
    /**
     * The values are stored unchecked, so anything outside the Qos constants passes through as it
     * is.
     */
    SAServiceChannelDescription(int Channelid,int QosPriority,int QosDataRate,int QosType) {
    	m_ChannelId= Channelid;
    	m_QosPriority=QosPriority;
    	m_QosDataRate=QosDataRate;
    	m_QosType=QosType;	
    }
   
  
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(m_ChannelId);
		dest.writeInt(m_QosPriority);
		dest.writeInt(m_QosDataRate);
		dest.writeInt(m_QosType);
	}
	
	boolean validate()
	{
		// Only positive channel IDs are valid; 0 and negative IDs return false.
		if(this.m_ChannelId > 0) {
			return true;
		}
		return false;
	}

}
