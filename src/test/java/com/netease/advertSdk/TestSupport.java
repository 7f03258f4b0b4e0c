/*
 * Helpers shared by the tests: packing fake assets into a zip, wiping singleton state through
 * reflection, and reading back the log messages Robolectric captured.
 */
package com.netease.advertSdk;

import android.content.Context;

import com.appsflyer.AppsFlyerProperties;
import com.netease.ntunisdk.base.SdkMgr;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared by the tests: game assets, and the process-wide state that a test leaves behind. */
final class TestSupport {

    /** Robolectric reads no app asset folder: the files go into a zip added as an asset path. */
    static void addAssets(Context context, Map<String, String> files) throws IOException {
        // The .apk suffix and the assets/ prefix on each entry give the zip an app package's
        // layout, where asset names are looked up under assets/.
        File zip = File.createTempFile("assets", ".apk");
        zip.deleteOnExit();
        // try-with-resources closes the zip, writing its central directory, before the path is
        // added.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry("assets/" + file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        context.getAssets().addAssetPath(zip.getPath());
    }

    static void resetState() {
        // Clearing the private maps in place keeps each singleton object. Nulling ctx and s_logger
        // makes both wrappers act as not yet initialised.
        ReflectionHelpers.<Map<?, ?>>getStaticField(Utils.class, "propDict").clear();
        ReflectionHelpers.<Map<?, ?>>getField(SdkMgr.getInst(), "props").clear();
        ReflectionHelpers.<Map<?, ?>>getField(AppsFlyerProperties.getInstance(), "props").clear();
        ReflectionHelpers.setStaticField(SdkAppsflyer.class, "ctx", null);
        ReflectionHelpers.setStaticField(SdkFacebook.class, "s_logger", null);
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Messages come back in logging order, without tag or level.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String sdkMgrProp(String key) {
        // Reads SdkMgr's private map directly.
        return ReflectionHelpers.<Map<String, String>>getField(SdkMgr.getInst(), "props").get(key);
    }

    private TestSupport() {
    }
}
