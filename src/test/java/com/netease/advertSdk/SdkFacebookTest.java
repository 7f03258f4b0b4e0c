package com.netease.advertSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkFacebookTest {
    private static final String EVENTS = "AppEventsLogger";
    private static final String SDK = "FacebookSdk";
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetState();
        app = RuntimeEnvironment.getApplication();
    }

    private String lastEvent() {
        List<String> logs = TestSupport.logs(EVENTS);
        // Throws IndexOutOfBoundsException when nothing has been logged under the tag yet.
        return logs.get(logs.size() - 1);
    }

    @Test
    public void initTakesDebugModeFromTheAppsflyerAssetAndTurnsOnLdu() throws Exception {
        TestSupport.addAssets(app, Collections.singletonMap("appsflyer_data", "{\"DEBUG_MODE\":\"1\"}"));
        // Read explicitly, because SdkFacebook takes DEBUG_MODE from the Utils store that
        // readConfig fills. ENABLE_LDU is unset, and the last SDK line must still turn LDU on.
        Utils.readConfig(app, "appsflyer_data");

        SdkFacebook.init(app);

        List<String> logs = TestSupport.logs(SDK);
        assertTrue(logs.contains("setIsDebugEnabled true"));
        assertTrue(logs.contains("addLoggingBehavior APP_EVENTS"));
        assertEquals("setDataProcessingOptions [LDU] 0 0", logs.get(logs.size() - 1));
        assertTrue(TestSupport.logs(EVENTS).contains("newLogger"));
    }

    @Test
    public void enableLduZeroClearsTheOptionFromTheNextEvent() {
        // ENABLE_LDU "0" in SdkMgr must clear the options at init.
        SdkMgr.getInst().setPropStr("ENABLE_LDU", "0");
        SdkFacebook.init(app);
        List<String> logs = TestSupport.logs(SDK);
        assertEquals("setDataProcessingOptions []", logs.get(logs.size() - 1));
        assertTrue(!logs.contains("setIsDebugEnabled true"));

        // Switching it back before an event shows the option is applied again on each event, not
        // only at init.
        SdkMgr.getInst().setPropStr("ENABLE_LDU", "1");
        SdkFacebook.handleActivate();
        logs = TestSupport.logs(SDK);
        assertEquals("setDataProcessingOptions [LDU] 0 0", logs.get(logs.size() - 1));
    }

    @Test
    public void logEventSumsFbValue2SumOfAJsonValue() {
        SdkFacebook.init(app);

        // FB_VALUE2SUM is taken out as the value to sum, 9.99, and only the remaining pairs reach
        // the Bundle.
        SdkFacebook.logEvent("buy", "{\"FB_VALUE2SUM\":\"9.99\",\"item\":\"a\"}", null);

        assertEquals("logEvent buy 9.99 Bundle[{item=a}]", lastEvent());
    }

    @Test
    public void logEventValueForms() {
        SdkFacebook.init(app);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");

        // JSON becomes the Bundle with a 0.0 sum, and a number becomes the sum alongside the given
        // Bundle. Null keeps the Bundle at 0.0, and other text gives 0.0 with the Bundle passed,
        // here null.
        SdkFacebook.logEvent("json", "{\"item\":\"a\"}", null);
        assertEquals("logEvent json 0.0 Bundle[{item=a}]", lastEvent());
        SdkFacebook.logEvent("number", "2.5", bundle);
        assertEquals("logEvent number 2.5 Bundle[{k=v}]", lastEvent());
        SdkFacebook.logEvent("none", null, bundle);
        assertEquals("logEvent none 0.0 Bundle[{k=v}]", lastEvent());
        SdkFacebook.logEvent("text", "abc", null);
        assertEquals("logEvent text 0.0 null", lastEvent());
    }

    @Test
    public void fixedEventNames() {
        SdkFacebook.init(app);
        Bundle bundle = new Bundle();
        bundle.putString("method", "mail");

        SdkFacebook.handleLevel("7");
        assertEquals("logEvent fb_mobile_level_achieved 0.0 Bundle[{fb_level=7}]", lastEvent());
        SdkFacebook.handleActivate();
        assertEquals("logEvent fb_mobile_activate_app 0.0 null", lastEvent());
        SdkFacebook.handleRegistration(bundle);
        assertEquals("logEvent fb_mobile_complete_registration 0.0 Bundle[{method=mail}]", lastEvent());
        SdkFacebook.handlePurchase(4.5, null);
        assertEquals("logEvent fb_mobile_purchase 4.5 null", lastEvent());
    }

    @Test
    public void onResumeAndOnPauseLogOnlyAfterInit() {
        // Before init the logger field is null, so these calls must log nothing. After init the
        // three lines are newLogger, activate and deactivate.
        SdkFacebook.onResume();
        SdkFacebook.onPause();
        assertTrue(TestSupport.logs(EVENTS).isEmpty());

        SdkFacebook.init(app);
        SdkFacebook.onResume();
        assertEquals("logEvent fb_mobile_activate_app 0.0 null", lastEvent());
        SdkFacebook.onPause();
        assertEquals(3, TestSupport.logs(EVENTS).size());
        assertEquals("logEvent fb_mobile_deactivate_app 0.0 null", lastEvent());
    }
}
