package com.netease.advertSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.ntunisdk.base.utils.GaidUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkAppsflyerTest {
    private static final String AF = "AppsFlyerLib";
    private Application app;

    @Before
    public void setUp() {
        // Clearing first keeps one test's properties, context and logger from leaking into the
        // next. The fixed ANDROID_ID gives the expected customer id a known value.
        TestSupport.resetState();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
    }

    private String appUserId() {
        return AppsFlyerProperties.getInstance().getString("AppUserId");
    }

    @Test
    public void appsFlyerInitReadsTheAssetSetsTheAndroidIdAndStarts() throws Exception {
        // DEBUG_MODE "1" is expected to give verbose logging. With no INIT_NOT_CUID, the Android
        // id must become the customer id before the session starts.
        TestSupport.addAssets(app, Collections.singletonMap("appsflyer_data",
                "{\"APPSFLYER_DEV_KEY\":\"dev-key-1\",\"DEBUG_MODE\":\"1\"}"));

        SdkAppsflyer.appsFlyerInit(app);

        List<String> logs = TestSupport.logs(AF);
        assertTrue(logs.contains("setLogLevel VERBOSE"));
        assertTrue(logs.contains("setCustomerUserId android-id-1"));
        assertTrue(logs.contains("init dev-key-1"));
        assertTrue(logs.contains("start session dev-key-1"));
        assertEquals("android-id-1", appUserId());
    }

    @Test
    public void initNotCuidSkipsTheCustomerIdAndDebugStaysOff() throws Exception {
        TestSupport.addAssets(app, Collections.singletonMap("appsflyer_data",
                "{\"APPSFLYER_DEV_KEY\":\"k\",\"INIT_NOT_CUID\":\"1\",\"DEBUG_MODE\":\"0\"}"));

        // The lower-case appsflyerInit entry point is used here, and INIT_NOT_CUID "1" must leave
        // AppUserId unset.
        SdkAppsflyer.appsflyerInit(app);

        assertNull(appUserId());
        assertFalse(TestSupport.logs(AF).contains("setLogLevel VERBOSE"));
        assertTrue(TestSupport.logs(AF).contains("init k"));
    }

    @Test
    public void noAndroidIdWaitsForTheGaidAndTheFallbackKeepsIt() throws Exception {
        Map<String, String> assets = new HashMap<>();
        assets.put("appsflyer_data", "{\"APPSFLYER_DEV_KEY\":\"k\"}");
        // NO_ANDROIDID 1 makes Utils.isGaidMust true, so init is expected to hold the session
        // until an id arrives.
        assets.put("ntunisdk_config", "{\"NO_ANDROIDID\":1}");
        TestSupport.addAssets(app, assets);
        final String[] gaid = new String[1];
        // The one-slot array lets the lambda hand back the cached GAID, which the test then
        // expects as the customer id.
        GaidUtils.getCachedGaid(id -> gaid[0] = id);

        SdkAppsflyer.appsFlyerInit(app);
        // Runs the main-looper tasks due within three seconds, so whatever init posted for the
        // wait and its fallback gets to run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertTrue(TestSupport.logs(AF).contains("waitForCustomerUserId true"));
        assertTrue(TestSupport.logs(AF).contains("setCustomerIdAndLogSession " + gaid[0]));
        assertEquals(gaid[0], appUserId());
    }

    @Test
    public void preInstallAttributionForms() {
        // Each row pairs a PRE_INSTALL_ATTRIBUTION value with the logged call. Spaces around parts
        // are dropped, a missing site id is null, a lone source gives an empty campaign, and four
        // parts keep only the first, giving "a||null".
        String[][] forms = {
                {"fb, spring, s1", "setPreinstallAttribution fb|spring|s1"},
                {"fb,spring", "setPreinstallAttribution fb|spring|null"},
                {"fb", "setPreinstallAttribution fb||null"},
                {"a,b,c,d", "setPreinstallAttribution a||null"},
        };
        // Nothing is reset between rows, so the logs pile up and contains only proves that the
        // line appeared at some point.
        for (String[] form : forms) {
            Utils.setPropStr("PRE_INSTALL_ATTRIBUTION", form[0]);
            SdkAppsflyer.appsFlyerInit(app);
            assertTrue(form[0], TestSupport.logs(AF).contains(form[1]));
        }
        Utils.setPropStr("PRE_INSTALL_ATTRIBUTION", ",,,");
        // Only lines logged after this point are checked, so calls from earlier rows do not count.
        // A value of nothing but commas must produce no call at all.
        int before = TestSupport.logs(AF).size();
        SdkAppsflyer.appsFlyerInit(app);
        for (String line : TestSupport.logs(AF).subList(before, TestSupport.logs(AF).size())) {
            assertFalse(line.startsWith("setPreinstallAttribution"));
        }
    }

    @Test
    public void conversionListenerStoresAttributionInBothManagers() throws Exception {
        SdkAppsflyer.appsFlyerInit(app);
        AppsFlyerConversionListener listener =
                ReflectionHelpers.getField(AppsFlyerLib.getInstance(), "conversionListener");

        // Success data is expected as JSON under onInstallConversionDataLoaded in both Utils and
        // SdkMgr. A re-engagement open must also log af_re_engage with no values.
        listener.onConversionDataSuccess(Collections.<String, Object>singletonMap("media_source", "fb"));
        listener.onAppOpenAttribution(Collections.singletonMap("re-engagement", "true"));

        assertEquals("fb", new JSONObject(AdvertMgr.getInst().getPropStr("onInstallConversionDataLoaded"))
                .getString("media_source"));
        assertEquals(AdvertMgr.getInst().getPropStr("onInstallConversionDataLoaded"),
                TestSupport.sdkMgrProp("onInstallConversionDataLoaded"));
        assertEquals("true", new JSONObject(TestSupport.sdkMgrProp("onAppOpenAttribution"))
                .getString("re-engagement"));
        assertEquals(AdvertMgr.getInst().getPropStr("onAppOpenAttribution"),
                TestSupport.sdkMgrProp("onAppOpenAttribution"));
        assertTrue(TestSupport.logs(AF).contains("logEvent af_re_engage null"));
    }

    @Test
    public void initPublishesTheIdsAndStopsAtAnEmptyDevKey() {
        // An empty dev key must stop init before any id is published or IMEI collection is
        // switched off.
        SdkAppsflyer.init(app, "", "USD");
        assertNull(AdvertMgr.getInst().getPropStr("APPSFLYER_UID"));
        assertFalse(TestSupport.logs(AF).contains("setCollectIMEI false"));

        // The customer id is set before init so that init can publish it as APPSFLYER_APP_USER_ID.
        SdkAppsflyer.handleCustomerUserId("user-7");
        SdkAppsflyer.init(app, "dev-key", "USD");

        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(app);
        assertEquals(uid, AdvertMgr.getInst().getPropStr("APPSFLYER_UID"));
        assertEquals(uid, TestSupport.sdkMgrProp("APPSFLYER_UID"));
        assertEquals("user-7", AdvertMgr.getInst().getPropStr("APPSFLYER_APP_USER_ID"));
        assertEquals("user-7", TestSupport.sdkMgrProp("APPSFLYER_APP_USER_ID"));
        List<String> logs = TestSupport.logs(AF);
        assertTrue(logs.contains("setCollectIMEI false"));
        assertTrue(logs.contains("setCollectAndroidID false"));
        assertTrue(logs.contains("setCurrencyCode USD"));
    }

    @Test
    public void standardEventsReachTheSdk() {
        // An empty currency must skip setCurrencyCode. The events then map to AppsFlyer's standard
        // names, each carrying its argument as the single value, while login carries none.
        SdkAppsflyer.init(app, "dev-key", "");

        SdkAppsflyer.handleLogin("guest");
        SdkAppsflyer.handleRegister("google");
        SdkAppsflyer.handleLevel("5");
        SdkAppsflyer.handlePurchase("9.99");

        List<String> logs = TestSupport.logs(AF);
        assertFalse(logs.toString().contains("setCurrencyCode"));
        assertTrue(logs.contains("logEvent af_login null"));
        assertTrue(logs.contains("logEvent af_complete_registration {af_registration_method=google}"));
        assertTrue(logs.contains("logEvent af_level_achieved {af_level=5}"));
        assertTrue(logs.contains("logEvent af_purchase {af_revenue=9.99}"));
    }

    @Test
    public void handleCustomerUserIdSetsTheIdBeforeInit() {
        SdkAppsflyer.handleCustomerUserId("user-1");

        assertEquals("user-1", appUserId());
    }

    @Test
    public void handleCustomEventSendsJsonValues() {
        SdkAppsflyer.init(app, "dev-key", "USD");

        SdkAppsflyer.handleCustomEvent("tutorial", "{\"step\":\"3\"}");

        assertTrue(TestSupport.logs(AF).contains("logEvent tutorial {step=3}"));
    }

    @Test
    public void refusalsSendNothing() {
        SdkAppsflyer.handleLogin("guest");
        SdkAppsflyer.handleLevel("5");
        SdkAppsflyer.handleCustomEvent("tutorial", "");
        SdkAppsflyer.init(app, "dev-key", "");
        SdkAppsflyer.handleLevel("");
        SdkAppsflyer.handlePurchase("");
        SdkAppsflyer.handleCustomerUserId("");
        SdkAppsflyer.handleCustomEvent("", "{}");

        for (String line : TestSupport.logs(AF)) {
            assertFalse(line, line.startsWith("logEvent") || line.startsWith("setCustomerUserId"));
        }
        assertNull(appUserId());
    }

    @Test
    public void customEventBranches() {
        SdkAppsflyer.init(app, "dev-key", "");

        // stopTracking maps to stop(true), and setPartnerData splits partnerId from the other
        // pairs. Text that is not JSON drops the event, and an empty value logs the event with a
        // null map.
        SdkAppsflyer.handleCustomEvent("stopTracking", "");
        SdkAppsflyer.handleCustomEvent("setPartnerData", "{\"partnerId\":\"p1\",\"k\":\"v\"}");
        SdkAppsflyer.handleCustomEvent("dropped", "not json");
        SdkAppsflyer.handleCustomEvent("plain", "");

        List<String> logs = TestSupport.logs(AF);
        assertTrue(logs.contains("stop true"));
        assertTrue(logs.contains("setPartnerData p1 {k=v}"));
        assertFalse(logs.toString().contains("dropped"));
        assertTrue(logs.contains("logEvent plain null"));
    }
}
