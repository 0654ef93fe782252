package com.samsung.accessory.safiletransfer.datamodel;

/**
 * Result of a control response. It travels as its ordinal, so the order of the constants is part
 * of the protocol.
 */
public enum ResultStatus {
    RESULT_SCCESS,
    RESULT_FAILURE;

    public static ResultStatus fromInt(int ordinal) {
        return values()[ordinal];
    }
}
