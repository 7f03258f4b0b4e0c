// Stand-in for the host game SDK's string helpers. validate returns its text as it is: the host
// SDK's own check is not available here, and nothing is decoded.
package com.netease.ntunisdk.base.utils;

import java.util.Map;

import org.json.JSONObject;

public class StrUtil {
    private static String sKey;

    public static boolean isBase64(String s) {
        String str = s.replaceAll("\\s", "");
        return !str.isEmpty() && str.length() % 4 == 0 && str.matches("[A-Za-z0-9+/]+={0,2}");
    }

    public static void setKey(String key) {
        sKey = key;
    }

    public static String validate(String s) {
        return s;
    }

    public static JSONObject mapToJson(Map<String, Object> map) {
        return new JSONObject(map);
    }

    public static JSONObject mapStrToJson(Map<String, String> map) {
        return new JSONObject(map);
    }
}
