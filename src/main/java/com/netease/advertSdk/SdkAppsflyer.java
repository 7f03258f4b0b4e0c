/*
 * Forwards game-side tracking calls to the AppsFlyer library and sets up its launch-time
 * attribution. appsFlyerInit(Application) first loads the "appsflyer_data" asset through Utils. It
 * then applies the debug, customer-user-id and pre-install settings from that config, and only
 * after that calls AppsFlyer init and start with a conversion listener. The listener copies
 * attribution results as JSON strings into both AdvertMgr and SdkMgr properties. init(Context,
 * ...) separately stores a context in static state, and the event-logging handle methods depend on
 * that context being non-null.
 */
package com.netease.advertSdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.utils.GaidUtils;
import com.netease.ntunisdk.base.utils.StrUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkAppsflyer {
    private static final String TAG = "SdkAppsflyer";
    /**
     * Assigned by init before any validation, so the event methods work even when init returned
     * early because of an empty devKey.
     */
    private static Context ctx;
    /**
     * Only checked for emptiness in init; the key given to AppsFlyer init comes from the
     * APPSFLYER_DEV_KEY config value instead.
     */
    private static String devKey;
    private static String currencyCode;
    /**
     * Set to true by the GAID callback and read by the delayed fallback in appsFlyerInit, which
     * uses the Android ID only when this is still false.
     */
    private static boolean gaidReady;

    /**
     * Publishes the AppsFlyer UID and the "AppUserId" property under the same keys in both
     * AdvertMgr and SdkMgr, so either manager can serve them. It then turns off IMEI and Android
     * ID collection by the library.
     */
    public static void init(Context ctx, String devKey, String currencyCode) {
        Log.i(TAG, "appsflyer init!");
        SdkAppsflyer.devKey = devKey;
        SdkAppsflyer.ctx = ctx;
        SdkAppsflyer.currencyCode = currencyCode;

        if(TextUtils.isEmpty(SdkAppsflyer.devKey)){
            Log.e(TAG, "devKey is null");
            return;
        }

        if(SdkAppsflyer.ctx == null){
            Log.e(TAG, "ctx is null");
            return;
        }
        String afUid = AppsFlyerLib.getInstance().getAppsFlyerUID(ctx);
        String afAppUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
        Log.d(TAG, "afUid = " + afUid + ", afAppUserId = " + afAppUserId);
        AdvertMgr.getInst().setPropStr("APPSFLYER_UID", afUid);
        AdvertMgr.getInst().setPropStr("APPSFLYER_APP_USER_ID", afAppUserId);
        SdkMgr.getInst().setPropStr("APPSFLYER_UID", afUid);
        SdkMgr.getInst().setPropStr("APPSFLYER_APP_USER_ID", afAppUserId);

        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        // A null or empty currency code leaves the library's currency setting untouched.
        if (!TextUtils.isEmpty(SdkAppsflyer.currencyCode)) {
            AppsFlyerLib.getInstance().setCurrencyCode(SdkAppsflyer.currencyCode);
        }
    }

    /**
     * loginType is not sent; the event goes out with no value map.
     */
    public static void handleLogin(String loginType) {
        if(ctx == null){
            Log.e(TAG, "ctx is null");
            return;
        }
        AppsFlyerLib.getInstance().logEvent(ctx, "af_login", null);
    }

    public static void handleRegister(String registerType) {
        if(ctx == null){
            Log.e(TAG, "ctx is null");
            return;
        }
        Log.d(TAG, "method = " + registerType);
        Map<String, Object> eventValue = new HashMap<>();
        // A null or empty method still logs the event, but with an empty map rather than null.
        if (!TextUtils.isEmpty(registerType)) {
            eventValue.put("af_registration_method", registerType);
        }
        AppsFlyerLib.getInstance().logEvent(ctx, "af_complete_registration", eventValue);
    }

    /**
     * The level is sent as the given string, for example "12" becomes af_level = "12".
     */
    public static void handleLevel(String level) {
        if(TextUtils.isEmpty(level)){
            Log.e(TAG, "level is null");
            return;
        }
        if(ctx == null){
            Log.e(TAG, "ctx is null");
            return;
        }
        Log.d(TAG, "level = " + level);
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_level", level);
        AppsFlyerLib.getInstance().logEvent(ctx, "af_level_achieved", eventValue);
    }

    /**
     * The amount is not parsed; "9.99" is sent as the string "9.99" under af_revenue.
     */
    public static void handlePurchase(String money) {
        if(TextUtils.isEmpty(money)){
            Log.e(TAG, "money is null");
            return;
        }
        if(ctx == null){
            Log.e(TAG, "ctx is null");
            return;
        }

        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_revenue", money);
        AppsFlyerLib.getInstance().logEvent(ctx, "af_purchase", eventValue);
    }

    /**
     * Unlike the other handlers this does not need ctx, so it can run before init.
     */
    public static void handleCustomerUserId(String userId) {
        if(TextUtils.isEmpty(userId)){
            Log.e(TAG, "userId is null");
            return;
        }
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    /**
     * Dispatches on eventName. "stopTracking" stops the library, an empty value logs a bare event,
     * and a JSON value either sets partner data or becomes event parameters. For example,
     * ("setPartnerData", {"partnerId":"p1","k":"v"}) calls setPartnerData("p1", {k=v}); a missing
     * partnerId gives "" from optString.
     */
    public static void handleCustomEvent(String eventName, String eventValue) {
        Log.i(TAG, "SdkAppsflyer [handleCustomEvent]");

        if (eventName == null || eventName.isEmpty()) {
            Log.e(TAG, "eventName is null");
            return;
        }
        if(ctx == null){
            Log.e(TAG, "ctx is null");
            return;
        }

        if ("stopTracking".equals(eventName)) {
            Log.i(TAG, "stopTracking");
            AppsFlyerLib.getInstance().stop(true, ctx);
        } else {
            if (eventValue == null || eventValue.isEmpty()) {
                AppsFlyerLib.getInstance().logEvent(ctx.getApplicationContext(),eventName,null);
            } else {
                // Non-JSON text drops the event; only an error is logged.
                if (!JsonUtils.isJson(eventValue)) {
                    Log.e(TAG, "eventValue is not json");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(eventValue);
                    if ("setPartnerData".equals(eventName)) {
                        String partnerId = json.optString("partnerId");
                        json.remove("partnerId");
                        AppsFlyerLib.getInstance().setPartnerData(partnerId, JsonUtils.jsonToMap(json));
                    } else {
                        AppsFlyerLib.getInstance().logEvent(ctx.getApplicationContext(), eventName, JsonUtils.jsonToMap(json));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty lifecycle hooks, so callers can invoke them without any effect.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }

    /**
     * Logs a message and does nothing else.
     */
    public static void handleDeepLink() {
        Log.i(TAG, "sendDeepLinkData is deprecated");
    }

    /**
     * Alias of appsFlyerInit.
     */
    public static void appsflyerInit(Application application) {
        appsFlyerInit(application);
    }

    /**
     * The order matters. readConfig must run before any Utils.getPropStr call below, and the
     * customer-user-id and pre-install settings are applied before init and start so they apply to
     * the first session.
     */
    public static void appsFlyerInit(final Application application) {
        Log.i(TAG, "SdkAppsflyer [appsFlyerInit]");
        if (application == null) {
            Log.i(TAG, "SdkAppsflyer [appsFlyerInit] context is null");
            return;
        }
        final Context context = application.getApplicationContext();

        // Attribution results arrive asynchronously after start. Each success callback stores its
        // map as a JSON string under the callback's name as key.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionDataLoaded]");
                if (conversionData != null) {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionDataLoaded] conversionData=" + conversionData.toString());
                    AdvertMgr.getInst().setPropStr("onInstallConversionDataLoaded", StrUtil.mapToJson(conversionData).toString());
                    SdkMgr.getInst().setPropStr("onInstallConversionDataLoaded", StrUtil.mapToJson(conversionData).toString());
                } else {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionDataLoaded] conversionData is null");
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionFailure], errorMessage = " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution]");
                if (conversionData != null) {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] conversionData=" + conversionData.toString());
                    AdvertMgr.getInst().setPropStr("onAppOpenAttribution", StrUtil.mapStrToJson(conversionData).toString());
                    SdkMgr.getInst().setPropStr("onAppOpenAttribution", StrUtil.mapStrToJson(conversionData).toString());
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] conversionDataJsonStr=" + StrUtil.mapStrToJson(conversionData).toString());
                    // Map keys are unique, so af_re_engage is logged at most once per callback.
                    for (String key : conversionData.keySet()) {
                        if ("re-engagement".equals(key)) {
                            Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] contain re-engagement");
                            AppsFlyerLib.getInstance().logEvent(context, "af_re_engage", null);
                        }
                    }
                } else {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] conversionData is null");
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAttributionFailure], errorMessage = " + errorMessage);
            }
        };

        // Keys missing from the asset keep whatever value the static table already holds, or null.
        Utils.readConfig(context, "appsflyer_data");

        //set debug mode
        String isDebug = Utils.getPropStr("DEBUG_MODE");
        Log.d(TAG, "isDebug=" + isDebug);
        if ("1".equals(isDebug)) {
            Log.d(TAG, "set debug mode");
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // Any value other than "1", including an absent key, sets a customer user id.
        if (!"1".equals(Utils.getPropStr("INIT_NOT_CUID"))) {
            Log.d(TAG, "set cuid");
            // True only when NO_ANDROIDID is 1 in the unisdk config asset.
            boolean isGaidFirst = Utils.isGaidMust(context);
            if (isGaidFirst) {
                // Makes the library hold session reporting until a customer user id is supplied.
                // setCustomerIdAndLogSession in the callback or in the fallback releases it.
                AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                GaidUtils.getCachedGaid(new GaidUtils.Callback() {
                    public void done(String gaid) {
                        Log.d(TAG, "setCustomerIdAndTrack, gaid=" + gaid);
                        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(gaid, context);
                        gaidReady = true;
                    }
                });
                // fall back to the Android ID if no GAID arrived in time
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!gaidReady) {
                            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            Log.d(TAG, "gaid not ready, deviceId=" + deviceId);
                            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(deviceId, context);
                        }
                    }
                }, 3000);
            } else {
                // In this branch the library is not told to wait, so the Android ID is set
                // directly.
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                AppsFlyerLib.getInstance().setCustomerUserId(deviceId);
            }
        }

        //pre-install attribution: mediaSource[,campaign[,siteId]]
        String preInstallAttribution = Utils.getPropStr("PRE_INSTALL_ATTRIBUTION");
        if (!TextUtils.isEmpty(preInstallAttribution)) {
            // Example: "src, camp" gives mediaSource "src", campaign "camp" and siteId "null".
            // "src" alone gives campaign "". With four or more items only mediaSource is taken.
            String[] mediaSourceCampaignSite = preInstallAttribution.split(",");
            if (mediaSourceCampaignSite != null && mediaSourceCampaignSite.length > 0) {
                String mediaSource = mediaSourceCampaignSite[0].trim();
                String campaign = "";
                String siteId = "null";
                if (mediaSourceCampaignSite.length == 3) {
                    campaign = mediaSourceCampaignSite[1].trim();
                    siteId = mediaSourceCampaignSite[2].trim();
                } else if (mediaSourceCampaignSite.length == 2) {
                    campaign = mediaSourceCampaignSite[1].trim();
                }
                Log.d(TAG, "mediaSource|campaign|siteId=" + mediaSource + "|" + campaign + "|" + siteId);
                AppsFlyerLib.getInstance().setPreinstallAttribution(mediaSource, campaign, siteId);
            }
        }

        // This dev key comes from the config file, not from the devKey field set by init.
        String afDevKey = Utils.getPropStr("APPSFLYER_DEV_KEY");
        AppsFlyerLib.getInstance().init(afDevKey, conversionDataListener, context);
        AppsFlyerLib.getInstance().start(context);
    }

}
