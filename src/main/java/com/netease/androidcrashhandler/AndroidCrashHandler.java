/*
 * Singleton that reports the device's first supported ABI from Build.SUPPORTED_ABIS.
 */
package com.netease.androidcrashhandler;

import android.os.Build;

public class AndroidCrashHandler {
    private static final AndroidCrashHandler sInstance = new AndroidCrashHandler();

    public static AndroidCrashHandler getInstance() {
        return sInstance;
    }

    /**
     * The ABI that the native crash library is loaded for on this device: the first supported one.
     */
    public String getSoLoadingType() {
        // An empty ABI array throws ArrayIndexOutOfBoundsException here.
        return Build.SUPPORTED_ABIS[0];
    }
}
