/*
 * Represents one data channel of a service connection. Writes go through SAAdapter, and framework
 * events come back through an EventCallBackResultReceiver that forwards them to the app's
 * EventCallback. When built with a listener, each channel gets its own HandlerThread, and close
 * stops that thread. Only the stateful flag, the JSON flag and the channel ID survive parcelling;
 * the adapter, connection ID and listener do not. The static initializer installs
 * SAServiceChannelAccessorImpl so that code in the SDK package can reach the package-private
 * members.
 */
package com.samsung.accessory.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import com.samsung.android.sdk.accessory.SAServiceChannelAccessor;

import java.io.IOException;

public class SAServiceChannel implements Parcelable {
	
	
	private static final String    APP_EXCEPTION_TAG = "ApplicationException";
    private HandlerThread mDataReceiver;
    /**
     * Set only by the listener constructor and null otherwise, so getResultReceiver2BRegistered
     * returns null for channels made any other way.
     */
    private EventCallBackResultReceiver  mEventResultReceiver;
    private IncomingDataHandler mHandler;
    
    private SAAdapter                   mAdapter;
    private long mChannelId;
    private String mConnectionId;
    private EventCallback          mChannelListener;
    
	private boolean mStateful;
	private boolean mJson;
	
	/**
	 * Keys read from the result bundles delivered to EventCallBackResultReceiver.
	 */
	private static final String    EXTRA_READ_LENGHT="com.samsung.accessory.adapter.extra.READ_LENGHT";
	private static final String    EXTRA_READ_BYTES="com.samsung.accessory.adapter.extra.READ_BYTES";
	private static final String    EXTRA_ERROR="com.samsung.accessory.adapter.extra.ERROR";
	private static final String    EXTRA_ERROR_ID="com.samsung.accessory.adapter.extra.ERROR_ID";
	private static final String    EXTRA_SPACE_AVAILABLE="com.samsung.accessory.adapter.extra.SPACE_AVAILABLE";
	private static final String    EXTRA_SEND_TIMEOUT="com.samsung.accessory.adapter.extra.SEND_TIMEOUT";
	
	
	private static final String    TAG = "SAServiceChannel";
	
	private static final int ERROR_CONNECTION_CLOSED=-1;
	private static final int ERROR_SIZE_EXCEEDED=-2;
	
	static {
	        SAServiceChannelAccessor.DEFAULT = new SAServiceChannelAccessorImpl();
	    }
	
	 /**
	  * Callback interface for the events of a service channel.
	  */
	 public interface EventCallback {
	      /**
	       * Method called when the channel received data from the accessory peer
	       * @param buffer  received data.
	       * @return int 0=SA_NO_ERROR or errorcode.
	       */
	      public int onRead(byte[] buffer);
	      /**
	       * Method called from Framework when new data can be sent again.
	       * @param isSent false=data loss or true=no data loss while sending data
	       */
	      public void onSpaceAvailable(boolean isSent);
	      /**
	       * Method called from Framework when an error occurred in data sending, receiving
	       * @param errorMsg error message
	       * @param errorCode error code
	       */
	      public int onError(String errorMsg, int errorCode);
	 }
	
	 /**
	  * Installed on every DataReceiver thread, so an exception thrown inside an app callback ends
	  * up on the main thread instead of dying with the background thread.
	  */
	 static class BackgroundExceptionHandler implements
     Thread.UncaughtExceptionHandler {

 private BackgroundExceptionHandler() {
     super();
 }

 // Rethrows the exception on the main thread so that it is not lost
 public void uncaughtException(final Thread thread,
         final Throwable ex) {
     // The original throwable becomes the cause of the RuntimeException, which is thrown from a
     // Runnable on the main looper.
     new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
             Log.e(APP_EXCEPTION_TAG,"Exception in background thread:" + thread.getName());
             throw new RuntimeException(ex);
         }
     });
 }
}
	 
	/**
	 * Adds no message handling of its own; it only gives the ResultReceiver a looper, so callbacks
	 * run on the channel's DataReceiver thread.
	 */
	private static class IncomingDataHandler extends Handler {

	        public IncomingDataHandler(Looper looper) {
	            super(looper);
	        }
	    }
	
	
    public static final Parcelable.Creator<SAServiceChannel> CREATOR = new Parcelable.Creator<SAServiceChannel>() {
        public SAServiceChannel createFromParcel(Parcel in) {
        	// The two flag bytes and the long are read in the same order writeToParcel writes
        	// them; any byte other than 1 is read as false.
        	boolean stateful=false;
        	if(in.readByte()==1)
        		stateful=true;
        	
        	boolean json=false;
        	if(in.readByte()==1)
        		json=true;
        	
        	long channelId=in.readLong();
            return new SAServiceChannel(stateful,json,channelId);
        }

        public SAServiceChannel[] newArray(int size) {
            return null;
        }
    };
    
    
    /**
     * The channel ID stays 0, and no adapter, thread or receiver is created.
     */
    SAServiceChannel(boolean bJson){
    	 mStateful = true;
    	 mJson = bJson;
    }
    
    /**
     * Creates no receiver thread and no result receiver, so close does nothing for such a channel.
     */
    SAServiceChannel(long channelId,String connectionId,SAAdapter adapter) {
    	mAdapter=adapter;
    	mConnectionId=connectionId;
    	mChannelId=channelId;
    }   
    
    SAServiceChannel(long channelId,SAAdapter adapter,EventCallback uListener){
    	this.mAdapter=adapter;
    	this.mChannelId=channelId;
    	this.mChannelListener=uListener;
    	
    	// For example, channel ID 7 gives a thread named "DataReceiver-7", so each channel can be
    	// picked out in thread dumps.
    	mDataReceiver = new HandlerThread("DataReceiver-" + mChannelId);
    	mDataReceiver.setUncaughtExceptionHandler(new BackgroundExceptionHandler());
    	mDataReceiver.start();
    	
    	// getLooper waits until the started thread has prepared its looper and returns null only
    	// if the thread is not alive; a null handler makes the ResultReceiver call onReceiveResult
    	// on whatever thread sends the result.
    	if (mDataReceiver.getLooper() != null) {
    		mHandler = new IncomingDataHandler(mDataReceiver.getLooper());
    	}
    	else {
    		Log.d(TAG,"mDataReceiver.getLooper() is null !!");
    	}
    	
    	mEventResultReceiver = new EventCallBackResultReceiver(mHandler,mChannelListener);
    }
    
    
    
    /**
     * Maps framework result codes to the callback: ONREAD means data read, ONSPACEAVAILABLE means
     * space available, ONERROR means error. Null bundles are dropped.
     */
    static class EventCallBackResultReceiver extends ResultReceiver {

   	 private EventCallback mEventCallback;
   	 public EventCallBackResultReceiver(Handler handler, EventCallback eventCallback) {
   	  super(handler);
   	  mEventCallback = eventCallback;
   	 }
   	 @Override
   	 protected void onReceiveResult(int resultCode, Bundle resultData) {
   	  if (resultData != null) {
   	   switch (resultCode) {
   	    case AccessoryServiceConnectionProxy.ONREAD:
   	    	byte[] readBytes;
   	    	// A missing length reads as 0, so the read event is dropped unless the length is
   	    	// positive, even when bytes are present; the value returned by onRead is ignored.
   	    	int dataLength=resultData.getInt(EXTRA_READ_LENGHT);
   	    	if(dataLength>0)
   	    	{
   	             if(mEventCallback!=null)
   	             {
   	            	 readBytes=resultData.getByteArray(EXTRA_READ_BYTES);
   	            	 
   	            	 if(readBytes!=null) {
   	            	  mEventCallback.onRead(readBytes);
   	            	 }	
   	             }
   	    	}
   	     break;
   	    case AccessoryServiceConnectionProxy.ONSPACEAVAILABLE:
   	    	// The boolean is false when the key is absent, and it is passed on as isSent.
   	    	boolean isSent=resultData.getBoolean(EXTRA_SEND_TIMEOUT);
   	    	
	           if(mEventCallback != null) {
	         	    mEventCallback.onSpaceAvailable(isSent);
	         	   }
   	    break;
   	    case AccessoryServiceConnectionProxy.ONERROR:
   	    	if(mEventCallback != null) {
   	    	 // A missing message arrives as null and a missing error ID as 0; the value returned
   	    	 // by onError is ignored.
   	    	 mEventCallback.onError(resultData.getString(EXTRA_ERROR), resultData.getInt(EXTRA_ERROR_ID));
   	    	}
   	    break;
   	    default :
   	     Log.w(TAG,"Unhandled channel event:"+resultCode);
   	   }
   	  }
   	 }
   	}
    
    ResultReceiver getResultReceiver2BRegistered() {
    	return mEventResultReceiver;
    }
    
    void setConnectionId(String connectionId)
    {
    	mConnectionId = connectionId;  	
    }
    


    SAServiceChannel(boolean bStateful,boolean bJson,long channelId) {
      mStateful=bStateful;
      mJson=bJson;
      mChannelId=channelId;
    }

    long getChannelId() {
    	return this.mChannelId;
    }
    boolean isStatefull() {
        return mStateful;
    }
    boolean isJson() {
        return mJson;
    }
    String getConnectionId() {
    	return mConnectionId;
    }
    
    /**
     * Builds a new SAServiceConnection on every call, from the stored connection ID and adapter.
     */
    SAServiceConnection getServiceConnection() {
    	
    	return new SAServiceConnection(mConnectionId, mAdapter);
    }
    
    boolean write(byte[] data)throws IOException {
    	try {
			// A RemoteException is turned into an IOException; otherwise the adapter's boolean
			// result is returned unchanged.
			return mAdapter.write(mConnectionId, mChannelId, data);
		} catch (RemoteException e) {
			    throw new IOException("Write Failed.Samsung Accessory Framework is not connected/has died.");
		}
    	
    }
    
    void close(){
    	// Clearing pending messages and quitting the looper ends the DataReceiver thread; setting
    	// both fields to null turns a second close into a no-op.
    	if((mHandler!=null) && (mHandler.getLooper()!=null)) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler.getLooper().quit();
		}
		mDataReceiver=null;
		mHandler=null;

    }
    
    public int describeContents() {
        return 0;
    }
    /**
     * The field order must match createFromParcel: stateful byte, JSON byte, then the channel ID.
     */
    public void writeToParcel(Parcel parcel, int flags) {
       parcel.writeByte((byte) (mStateful ? 1 : 0));
       parcel.writeByte((byte) (mJson ? 1 : 0));
       parcel.writeLong(mChannelId);
    }
    
    
}
