// Stand-in for Facebook's SDK logging behaviours: only the one this library turns on.
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
