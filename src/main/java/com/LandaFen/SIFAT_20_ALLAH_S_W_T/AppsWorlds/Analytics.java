package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.util.Log;

/** Stand-in for the analytics service: events are written to the log. */
final class Analytics {
    static void trackEvent(String category, String action, String label) {
        Log.d("Analytics", category + "/" + action + "/" + label);
    }
}
