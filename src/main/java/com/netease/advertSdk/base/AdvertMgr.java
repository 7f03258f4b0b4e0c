/*
 * A single eagerly built instance passes every get and set straight to Utils' static store, so it
 * keeps no state of its own.
 */
package com.netease.advertSdk.base;

import com.netease.advertSdk.Utils;

/**
 * Reads and writes the process-wide properties that Utils keeps, so config read by
 * Utils.readConfig and values published by the SDK wrappers are seen under either name.
 */
public class AdvertMgr {
    private static final AdvertMgr sInst = new AdvertMgr();

    public static AdvertMgr getInst() {
        return sInst;
    }

    public String getPropStr(String key) {
        return Utils.getPropStr(key);
    }

    public void setPropStr(String key, String val) {
        Utils.setPropStr(key, val);
    }
}
