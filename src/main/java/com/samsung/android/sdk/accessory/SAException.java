package com.samsung.android.sdk.accessory;

/**
 * Raised by the accessory SDK; carries the SDK error code beside the message.
 */
public class SAException extends Exception {

    private final int mErrorCode;

    public SAException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public SAException(int errorCode, Throwable cause) {
        super(cause);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
