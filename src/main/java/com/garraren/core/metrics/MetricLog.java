package com.garraren.core.metrics;

import android.util.Log;

import com.garraren.core.CoreApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's analytics service, which can't be had here: events with their properties
 * are kept in memory and written to the log when flushed.
 */
public class MetricLog {

    private static final String TAG = "Spool" + MetricLog.class.getSimpleName();

    private final List<String> mEvents = new ArrayList<String>();

    public static void logEvent(String event) {
        logEvent(event, new String[0], new String[0]);
    }

    public static void logEvent(String event, String key, String value) {
        logEvent(event, new String[] { key }, new String[] { value });
    }

    public static void logEvent(String event, String[] keys, String[] values) {
        StringBuilder entry = new StringBuilder(event);
        for (int i = 0; i < keys.length; i++) {
            entry.append(' ').append(keys[i]).append('=').append(values[i]);
        }
        CoreApp.getInstance().getMetricsObject().add(entry.toString());
    }

    private synchronized void add(String entry) {
        mEvents.add(entry);
    }

    public synchronized void flush() {
        for (String entry : mEvents) {
            if (CoreApp.canLog()) {
                Log.i(TAG, entry);
            }
        }
        mEvents.clear();
    }
}
