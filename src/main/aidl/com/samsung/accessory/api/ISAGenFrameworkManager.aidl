package com.samsung.accessory.api;

/** The framework's generic command service that SAGenericAdapter binds. */
interface ISAGenFrameworkManager {
    Bundle sendCommand(long clientId, int command, in Bundle data);
}
