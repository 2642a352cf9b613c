// Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation is not
// served: its trackers log each hit instead of sending it.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        // This stub makes a new instance on every call, unlike Analytics' shared singleton.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
