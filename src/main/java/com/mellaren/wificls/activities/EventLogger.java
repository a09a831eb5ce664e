/*
 * A static holder that cannot be instantiated: each call passes its context, event and value
 * unchanged to the shared Analytics instance's content-select logging.
 */
package com.mellaren.wificls.activities;

import android.content.Context;

import com.mellaren.mylibrary.Analytics;

/**
 * Logs an app event with its value through the library's Analytics.
 */
public final class EventLogger {
    private EventLogger() {}

    public static void logEvent(Context context, String event, String value) {
        Analytics.instance.logContentSelect(context, event, value);
    }
}
