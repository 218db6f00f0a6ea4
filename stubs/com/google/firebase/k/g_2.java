// Stand-in for Firebase's heartbeat storage under its renamed (R8) name, as d_2 in the tree calls it
// (served by no registry): per context one store in SharedPreferences that says whether a heartbeat is
// due, at most one a day per SDK tag and one a day overall, and records it when it is.
package com.google.firebase.k;

import android.content.Context;
import android.content.SharedPreferences;

public class g_2 {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static g_2 instance;

    private final SharedPreferences prefs;

    private g_2(Context context) {
        prefs = context.getSharedPreferences("FirebaseHeartBeat", Context.MODE_PRIVATE);
    }

    public static synchronized g_2 a(Context context) {
        if (instance == null) {
            instance = new g_2(context);
        }
        return instance;
    }

    /** Whether the heartbeat of this SDK tag is due at the given time; records it if so. */
    public synchronized boolean d(String heartbeatTag, long millis) {
        return due("sdk:" + heartbeatTag, millis);
    }

    /** Whether the global heartbeat is due at the given time; records it if so. */
    public synchronized boolean c(long millis) {
        return due("global", millis);
    }

    private boolean due(String key, long millis) {
        long last = prefs.getLong(key, -1L);
        if (last >= 0 && millis - last < DAY_MILLIS) {
            return false;
        }
        prefs.edit().putLong(key, millis).apply();
        return true;
    }
}
