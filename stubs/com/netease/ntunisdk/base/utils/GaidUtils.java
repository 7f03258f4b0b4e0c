// Stand-in for the device's advertising ID service: one random ID for the process, at once.
package com.netease.ntunisdk.base.utils;

import java.util.UUID;

public class GaidUtils {
    private static final String GAID = UUID.randomUUID().toString();

    public interface Callback {
        void done(String gaid);
    }

    public static void getCachedGaid(Callback callback) {
        callback.done(GAID);
    }
}
