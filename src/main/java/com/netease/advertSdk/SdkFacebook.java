package com.netease.advertSdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Event methods other than onResume and onPause use s_logger unchecked, so init must run first.
 */
public class SdkFacebook {
    private static final String TAG = "AdvertFacebook";
    private static AppEventsLogger s_logger;
    private static Context s_ctx;

    public static void init(Context context) {
        Log.d(TAG, "init");
        s_ctx = context;

        String isDebug = AdvertMgr.getInst().getPropStr("DEBUG_MODE");
        Log.d(TAG, "isDebug=" + isDebug);
        if ("1".equals(isDebug)) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        s_logger = AppEventsLogger.newLogger(s_ctx);
        setLDU();
    }

    /**
     * Applies the Limited Data Use option according to ENABLE_LDU (default on).
     */
    private static void setLDU() {
        // ENABLE_LDU is read from SdkMgr on every call, defaulting to 1. Any non-zero value turns
        // on LDU with country and state 0, and 0 clears the options. Each log call runs this
        // first, so a changed value applies to the next event.
        int option = SdkMgr.getInst().getPropInt("ENABLE_LDU", 1);
        boolean LDU = option != 0;
        if (LDU) {
            UniSdkUtils.i(TAG, "ENABLE_LDU：true");
            FacebookSdk.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
        } else {
            UniSdkUtils.i(TAG, "ENABLE_LDU：false");
            FacebookSdk.setDataProcessingOptions(new String[] { });
        }
    }

    //Basic events
    public static void logEvent(String eventName, String eventValue, Bundle params) {
        Log.d(TAG, "logEvent");
        Log.d(TAG, "eventName:" + eventName);
        Log.d(TAG, "eventValue:" + eventValue);
        if (params != null) {
            Log.d(TAG, "bundle:" + params.toString());
        }

        // A JSON value is used only when no bundle is given. FB_VALUE2SUM must be a numeric
        // string: it becomes the value to sum and is removed from the params. For example,
        // {"FB_VALUE2SUM":"9.99","item":"a"} logs 9.99 with {item=a}, and without the key the
        // value is 0.
        if (params == null && JsonUtils.isJson(eventValue)) {
            Bundle customBundle = JsonUtils.jsonStringToBundle(eventValue);
            Double value2sum = customBundle.containsKey("FB_VALUE2SUM") ? Double.valueOf(customBundle.getString("FB_VALUE2SUM")) : 0;
            setLDU();
            s_logger.logEvent(eventName, value2sum, delValue2Sum(customBundle));
        } else {
            // Otherwise eventValue is the value to sum; non-numeric text or null counts as 0.
            double val = 0;
            try {
                val = Double.parseDouble(eventValue);
            } catch (NumberFormatException | NullPointerException e) {

            }
            setLDU();
            s_logger.logEvent(eventName, val, params);
        }
    }

    private static Bundle delValue2Sum(Bundle customBundle) {
        if (customBundle.containsKey("FB_VALUE2SUM")) {
            customBundle.remove("FB_VALUE2SUM");
        }
        return customBundle;
    }

    /**
     * This event type can be used to track when a player attains a new level. Facebook optimizes ads
     * and computes conversions based on this event. It should be accompanied by parameters
     * specifiying level number. See EventParams section for the standard parameter that should be
     * passed in with this event.
     * @param value
     */
    public static void handleLevel(String value) {
        Log.d(TAG, "handleLevel:" + value);
        setLDU();
        Bundle bundle = new Bundle();
        bundle.putString("fb_level", value);
        s_logger.logEvent("fb_mobile_level_achieved", 0.0, bundle);
    }

    /**
     * When in your app, "launches" are tracked via an API call,
     * you can instead automatically track them via a call in your onResume() event.
     */
    public static void handleActivate() {
        Log.d(TAG, "handleActivate");
        setLDU();
        s_logger.logEvent("fb_mobile_activate_app", 0.0, null);
    }

    public static void handleRegistration(Bundle bundle) {
        Log.d(TAG, "handleRegistration");
        setLDU();
        s_logger.logEvent("fb_mobile_complete_registration", 0.0, bundle);
    }

    public static void handlePurchase(Double value, Bundle bundle) {
        Log.d(TAG, "handlePurchase");
        setLDU();
        s_logger.logEvent("fb_mobile_purchase", value, bundle);
    }

    //Advanced handle
    public static void onResume() {
        Log.d(TAG, "onResume");
        if (s_logger != null) {
            setLDU();
            s_logger.logEvent("fb_mobile_activate_app", 0.0, null);
        }
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
        if (s_logger != null) {
            setLDU();
            s_logger.logEvent("fb_mobile_deactivate_app", 0.0, null);
        }
    }
}
