// Stand-in for Google Analytics' Tracker (its implementation is not served): logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("Tracker", mTrackingId + " " + params);
    }
}
