package com.samsung.android.sdk.accessory;

import android.app.Service;

public abstract class SAAgent extends Service {

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
    }

    protected void onError(String errorMessage, int errorCode) {
    }

    void onConnectionRequestCompleted(boolean success, SASocket socket) {
    }

    void clearClosedSocket(SASocket socket) {
    }

    protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

    protected abstract void onServiceConnectionResponse(SASocket socket, int result);
}
