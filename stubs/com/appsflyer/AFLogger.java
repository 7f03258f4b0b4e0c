// Stand-in for the AppsFlyer SDK's logger: only the log level that this library sets.
package com.appsflyer;

public class AFLogger {
    /**
     * Only VERBOSE here, unlike AppsFlyer's LogLevel, which has more levels.
     */
    public enum LogLevel {
        VERBOSE
    }
}
