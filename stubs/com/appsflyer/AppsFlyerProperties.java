// Stand-in for the AppsFlyer SDK's property store: holds what the AppsFlyerLib stand-in sets.
package com.appsflyer;

import java.util.concurrent.ConcurrentHashMap;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties sInstance = new AppsFlyerProperties();
    private final ConcurrentHashMap<String, String> props = new ConcurrentHashMap<>();

    public static AppsFlyerProperties getInstance() {
        return sInstance;
    }

    public String getString(String key) {
        return props.get(key);
    }

    void set(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }
}
