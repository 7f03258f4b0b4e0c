// Stand-in for the host game SDK's manager, which no registry serves: a property store of its own.
package com.netease.ntunisdk.base;

import java.util.concurrent.ConcurrentHashMap;

public class SdkMgr {
    private static final SdkMgr sInst = new SdkMgr();
    private final ConcurrentHashMap<String, String> props = new ConcurrentHashMap<>();

    public static SdkMgr getInst() {
        return sInst;
    }

    public void setPropStr(String key, String val) {
        if (val == null) {
            props.remove(key);
        } else {
            props.put(key, val);
        }
    }

    public int getPropInt(String key, int def) {
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
