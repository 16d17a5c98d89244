// Stand-in for Facebook's app events logger, which can't be had here: it keeps each logged event
// in memory instead of sending it.
package com.facebook.c0;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class g_2 {
    public static final List<String> events = new ArrayList<>();

    /** Gives the logger for a context. */
    public static g_2 i(Context context) {
        return new g_2();
    }

    /** Logs an event by name. */
    public void g(String eventName) {
        synchronized (events) {
            events.add(eventName);
        }
    }
}
