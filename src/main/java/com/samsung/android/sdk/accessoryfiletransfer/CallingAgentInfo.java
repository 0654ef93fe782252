/*
 * Keeps, for one calling agent, the agent, its event listener, a handler thread with its handler,
 * and a concurrent Integer-to-Integer map called transactions. The package-private constructor
 * sets all five fields. Only the agent and the listener can be replaced later, through setters.
 * The thread, the handler and the map keep the references given at construction.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.android.sdk.accessory.SAAgent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * CallingAgentInfo saves agent instance for receiving asynchronous call back event.
 */
public class CallingAgentInfo {

    private SAAgent mCallingAgent;
    private SAFileTransfer.EventListener mEventListener;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * The map is stored by reference, not copied, so getTransactionsMap returns the very instance
     * the constructor received, and changes made through either reference are visible through
     * both.
     */
    private ConcurrentHashMap<Integer, Integer> mTransactions;

    /**
     * @hide
     * CallingAgentInfo allow to set transactions.
     */
    CallingAgentInfo(SAAgent callingAgent, SAFileTransfer.EventListener eventListener, HandlerThread handlerThread, Handler handler, ConcurrentHashMap<Integer, Integer> transactions) {
        this.mCallingAgent = callingAgent;
        this.mEventListener = eventListener;
        this.mHandlerThread = handlerThread;
        this.mHandler = handler;
        this.mTransactions = transactions;
    }

    /**
     * @hide
     */
    SAAgent getCallingAgent() {
        return mCallingAgent;
    }

    /**
     * @hide
     */
    SAFileTransfer.EventListener getEventListener() {
        return mEventListener;
    }

    /**
     * @hide
     */
    HandlerThread getHandlerThread() {
        return mHandlerThread;
    }

    /**
     * @hide
     */
    Handler getHandler() {
        return mHandler;
    }

    /**
     * @hide
     */
    ConcurrentHashMap<Integer, Integer> getTransactionsMap() {
        return mTransactions;
    }

    /**
     * @hide
     */
    void setAgent(SAAgent mCallingAgent) {
        this.mCallingAgent = mCallingAgent;
    }

    /**
     * @hide
     */
    void setEventListener(SAFileTransfer.EventListener mEventListener) {
        this.mEventListener = mEventListener;
    }
}
