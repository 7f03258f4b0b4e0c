/*
 * Loads SDK settings from app asset files into a process-wide static string table that
 * SdkAppsflyer reads back through getPropStr. readConfig reads the named asset whole, decodes it
 * from Base64 when StrUtil detects that form, parses it as a JSON object and copies a fixed set of
 * keys. isGaidMust reads a separate unisdk config asset for one flag.
 */
package com.netease.advertSdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.StrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils {
    private static final String HTTP_UTF8 = "UTF-8";
    /**
     * Shares the SdkAppsflyer log tag, so both classes' messages appear under one name.
     */
    private final static String TAG = "SdkAppsflyer";
    /**
     * Hashtable rejects null values, which is why setPropStr removes the key on null instead of
     * storing it.
     */
    private static Hashtable<String, String> propDict = new Hashtable<String, String>();

    /**
     * 是否使用GAID
     * @param context
     * @return
     */
    public static boolean isGaidMust(Context context) {
        // True only when NO_ANDROIDID equals 1 in ntunisdk_config, or in ntunisdk.cfg when the
        // first is missing. A missing, empty or unparsable file gives false.
        InputStream inputStream = null;
        try {
            AssetManager assetManager = context.getAssets();

            try {
                inputStream = assetManager.open("ntunisdk_config", AssetManager.ACCESS_BUFFER);
            } catch (IOException ignored) {
            }
            // If this second asset is also missing, open throws IOException, which the outer catch
            // turns into false.
            if (inputStream == null) inputStream = assetManager.open("ntunisdk.cfg", AssetManager.ACCESS_BUFFER);

            if (inputStream != null) {
                // available() is taken as the full file length and the file is read in one call.
                int inputLength = inputStream.available();
                if (inputLength > 0) {
                    byte[] buffer = new byte[inputLength];
                    inputStream.read(buffer);
                    String inputStr = new String(buffer, HTTP_UTF8);
                    Log.d(TAG, inputStr);
                    JSONTokener jsonParser = new JSONTokener(inputStr);
                    try {
                        JSONObject extraConfig = (JSONObject) jsonParser.nextValue();
                        // optInt returns 0 when the key is absent or not numeric, so the result is
                        // false.
                        int valPermission = extraConfig.optInt("NO_ANDROIDID");
                        return valPermission == 1;
                    } catch (JSONException e) {
                        Log.i(TAG, "ntunisdk_config/ntunisdk.cfg config parse to json error");
                    }
                }
            }
        } catch (IOException ioException) {
            Log.i(TAG, "ntunisdk_config/ntunisdk.cfg config not found");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                }
            }
        }

        return false;
    }

    /**
     * The file is read whole. If it fails to open, is empty or does not parse, the method returns
     * and earlier table values are left unchanged.
     */
    public static void readConfig(Context context, String filename) {
        UniSdkUtils.d(TAG, "readConfig");
        UniSdkUtils.d(TAG, "fileName=" + filename);
        String inputStr = "";
        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open(filename, AssetManager.ACCESS_BUFFER)) {
            int inputLength = inputStream.available();
            if (inputLength == 0) {
                UniSdkUtils.w(TAG, filename + " is empty");
                return;
            } else {
                byte[] buffer = new byte[inputLength];
                inputStream.read(buffer);
                inputStr = new String(buffer, HTTP_UTF8);
            }
        } catch (IOException ioException) {
            UniSdkUtils.d(TAG, filename + " read exception");
            return;
        }

        if (TextUtils.isEmpty(inputStr)) {
            UniSdkUtils.d(TAG, filename + " is empty");
            return;
        }

        try {
            // If decoding throws, the exception is printed and parsing continues on the undecoded
            // text.
            if (StrUtil.isBase64(inputStr)) {
                inputStr = new String(Base64.decode(inputStr, Base64.DEFAULT), HTTP_UTF8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //除了值外或者逗号，键值对不应有任何非英文字符。
        if (inputStr.contains("：") || inputStr.contains("“") || inputStr.contains("”")) {
            // Only logged; parsing still goes ahead.
            UniSdkUtils.e(TAG,filename + "包含中文特殊字符");
        }

        JSONTokener jsonParser = new JSONTokener(inputStr);

        try {
            JSONObject config = (JSONObject) jsonParser.nextValue();
            // Read raw, without StrUtil.validate, and passed to StrUtil.setKey before the
            // remaining keys are read through validate.
            doConfigVal(config, "UNISDK_SERVER_KEY", false);
            StrUtil.setKey(getPropStr("UNISDK_SERVER_KEY"));
            //必配
            doConfigVal(config, "APPSFLYER_DEV_KEY");

            //可选:
            doConfigVal(config, "APPSFLYER_CURRENCY_CODE");
            doConfigVal(config, "INIT_NOT_CUID");
            doConfigVal(config, "TEMPLATE_ID");
            doConfigVal(config, "PRE_INSTALL_ATTRIBUTION");
            doConfigVal(config, "DEBUG_MODE");

        } catch (JSONException e) {
            UniSdkUtils.d(TAG, filename + " config parse to json error");
            return;
        }
    }

    protected static void doConfigVal(JSONObject config, String key) {
        doConfigVal(config, key, true);
    }

    /**
     * An absent key leaves any earlier table value in place. Android's getString turns numbers
     * into text, so "DEBUG_MODE":1 is stored as "1".
     */
    protected static void doConfigVal(JSONObject config, String key, boolean validate) {
        if (!config.has(key)) return;

        String s = null;
        try {
            s = config.getString(key);
        } catch (JSONException e) {

        }
        if (s != null) {
            setPropStr(key, validate ? StrUtil.validate(s) : s);
        }
    }

    /**
     * Returns null for keys that were never set or were removed.
     */
    public static String getPropStr(String key) {
        if (propDict.containsKey(key)) {
            return propDict.get(key);
        }
        return null;
    }

    public static void setPropStr(String key, String val) {
        if (val == null) {
            propDict.remove(key);
        } else {
            propDict.put(key, val);
        }
    }
}
