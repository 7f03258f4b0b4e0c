/*
 * Robolectric tests for Utils.readConfig and Utils.isGaidMust, fed by asset files that TestSupport
 * packs for each test. They show that config is merged into the shared property store from plain
 * or Base64 JSON, that unreadable files change nothing, and which asset and value make the GAID
 * required.
 */
package com.netease.advertSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.netease.ntunisdk.base.utils.StrUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * UNISDK_SERVER_KEY is checked in StrUtil's private sKey, read by reflection.
     */
    private static final String CONFIG =
            "{\"APPSFLYER_DEV_KEY\":\"dev-key\",\"UNISDK_SERVER_KEY\":\"server-key\",\"DEBUG_MODE\":\"1\"}";
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetState();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void readConfigTakesPlainAndBase64Json() throws Exception {
        Map<String, String> assets = new HashMap<>();
        assets.put("plain", CONFIG);
        // Base64.DEFAULT ends the encoded text with a newline, which readConfig must accept.
        assets.put("encoded", Base64.encodeToString(
                "{\"APPSFLYER_DEV_KEY\":\"other-key\"}".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        TestSupport.addAssets(app, assets);

        Utils.readConfig(app, "plain");
        assertEquals("dev-key", Utils.getPropStr("APPSFLYER_DEV_KEY"));
        assertEquals("1", Utils.getPropStr("DEBUG_MODE"));
        assertEquals("server-key", ReflectionHelpers.getStaticField(StrUtil.class, "sKey"));

        // The Base64 file replaces APPSFLYER_DEV_KEY while DEBUG_MODE stays "1", so a later read
        // merges into the earlier values instead of starting over.
        Utils.readConfig(app, "encoded");
        assertEquals("other-key", Utils.getPropStr("APPSFLYER_DEV_KEY"));
        assertEquals("1", Utils.getPropStr("DEBUG_MODE"));
    }

    @Test
    public void missingEmptyAndBadFilesLeaveEarlierValues() throws Exception {
        Map<String, String> assets = new HashMap<>();
        assets.put("empty", "");
        assets.put("bad", "{\"DEBUG_MODE\":");
        TestSupport.addAssets(app, assets);
        Utils.setPropStr("DEBUG_MODE", "0");

        // A missing asset, an empty one and broken JSON must each leave DEBUG_MODE at "0". The
        // broken one is expected to log a parse error under the SdkAppsflyer tag.
        Utils.readConfig(app, "missing");
        Utils.readConfig(app, "empty");
        Utils.readConfig(app, "bad");

        assertEquals("0", Utils.getPropStr("DEBUG_MODE"));
        assertTrue(TestSupport.logs("SdkAppsflyer").contains("bad config parse to json error"));
    }

    @Test
    public void gaidIsMustWhenNoAndroidIdIsOne() throws Exception {
        TestSupport.addAssets(app, Collections.singletonMap("ntunisdk_config", "{\"NO_ANDROIDID\":1}"));

        assertTrue(Utils.isGaidMust(app));
    }

    @Test
    public void gaidFallsBackToTheCfgAsset() throws Exception {
        // ntunisdk.cfg is read when ntunisdk_config is absent.
        TestSupport.addAssets(app, Collections.singletonMap("ntunisdk.cfg", "{\"NO_ANDROIDID\":1}"));

        assertTrue(Utils.isGaidMust(app));
    }

    @Test
    public void gaidIsNotMustWhenNoAndroidIdIsZero() throws Exception {
        // A value of 0 leaves the GAID optional, as does having no config asset at all.
        TestSupport.addAssets(app, Collections.singletonMap("ntunisdk_config", "{\"NO_ANDROIDID\":0}"));

        assertFalse(Utils.isGaidMust(app));
    }

    @Test
    public void gaidIsNotMustWithoutTheAsset() {
        assertFalse(Utils.isGaidMust(app));
    }
}
