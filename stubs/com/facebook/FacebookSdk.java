// Stand-in for Facebook's SDK settings (the real package needs libraries served only by Google's
// repository): each call logs what it was given and sends nothing.
package com.facebook;

import android.util.Log;

import java.util.Arrays;

/**
 * No setting is kept here, whereas the real SDK stores each one for its later requests.
 */
public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    public static void setIsDebugEnabled(boolean enabled) {
        Log.d(TAG, "setIsDebugEnabled " + enabled);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.d(TAG, "addLoggingBehavior " + behavior);
    }

    public static void setDataProcessingOptions(String[] options) {
        Log.d(TAG, "setDataProcessingOptions " + Arrays.toString(options));
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        Log.d(TAG, "setDataProcessingOptions " + Arrays.toString(options) + " " + country + " " + state);
    }
}
