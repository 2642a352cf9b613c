// Stand-in for Google Play services location's LocationRequest (the Play services host is not here).
// Only the interval is handed on to LocationManager; the GPS provider has no use for the rest.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 3600000L;

    /**
     * Any value is accepted here; Play services rejects a negative interval.
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
