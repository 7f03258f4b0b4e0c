/*
 * Static helpers that test text for JSON and copy a JSON object's top-level pairs into an Android
 * Bundle or a plain Java map.
 */
package com.netease.advertSdk.base;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * True when the text parses as a JSON object.
     */
    public static boolean isJson(String str) {
        // Null is answered before parsing, and only an object counts, so an array such as "[1]"
        // gives false.
        if (str == null) {
            return false;
        }
        try {
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Each top-level key of the JSON object becomes a String entry of the Bundle.
     */
    public static Bundle jsonStringToBundle(String str) {
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(str);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers, arrays and nested objects into their text, so {"a":1}
                // stores "1".
                bundle.putString(key, json.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values keep their org.json types, so a nested object stays a JSONObject rather than
            // becoming a map.
            map.put(key, json.opt(key));
        }
        return map;
    }
}
