// Stand-in for the AppsFlyer SDK, an attribution service that is not reached from here: each call
// logs its name and what it was given, and nothing is sent anywhere.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();
    private final String appsFlyerUid = UUID.randomUUID().toString();
    private String devKey;
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public String getAppsFlyerUID(Context context) {
        // A new random UUID for each process, unlike AppsFlyer, which keeps the same id across
        // launches.
        return appsFlyerUid;
    }

    public void setCollectIMEI(boolean collect) {
        Log.d(TAG, "setCollectIMEI " + collect);
    }

    public void setCollectAndroidID(boolean collect) {
        Log.d(TAG, "setCollectAndroidID " + collect);
    }

    public void setCurrencyCode(String currencyCode) {
        Log.d(TAG, "setCurrencyCode " + currencyCode);
    }

    public void setLogLevel(AFLogger.LogLevel level) {
        Log.d(TAG, "setLogLevel " + level);
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "setDebugLog " + debug);
    }

    public void setCustomerUserId(String id) {
        Log.d(TAG, "setCustomerUserId " + id);
        AppsFlyerProperties.getInstance().set("AppUserId", id);
    }

    public void waitForCustomerUserId(boolean wait) {
        Log.d(TAG, "waitForCustomerUserId " + wait);
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        Log.d(TAG, "setCustomerIdAndLogSession " + id);
        AppsFlyerProperties.getInstance().set("AppUserId", id);
    }

    public void setPreinstallAttribution(String mediaSource, String campaign, String siteId) {
        Log.d(TAG, "setPreinstallAttribution " + mediaSource + "|" + campaign + "|" + siteId);
    }

    public void setPartnerData(String partnerId, Map<String, Object> data) {
        Log.d(TAG, "setPartnerData " + partnerId + " " + data);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        Log.d(TAG, "logEvent " + eventName + " " + values);
    }

    public void stop(boolean stop, Context context) {
        Log.d(TAG, "stop " + stop);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d(TAG, "init " + devKey);
        this.devKey = devKey;
        this.conversionListener = listener;
    }

    public void start(Context context) {
        Log.d(TAG, "start session " + devKey);
        // Reports a conversion failure at once, unlike AppsFlyer, which fetches conversion data
        // from its servers and calls back later.
        if (conversionListener != null) {
            conversionListener.onConversionDataFail("no attribution server is reachable from here");
        }
    }
}
