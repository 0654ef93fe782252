package com.samsung.accessory.api;

/** Handed to the framework so that it can tell which application's connection went away. */
interface DeathCallback {
    String getAppName();
}
