// Stand-in for Google Play services location's LocationCallback (the Play services host is not here).
package com.google.android.gms.location;

/**
 * This stub lacks onLocationAvailability, so changes in availability never reach callers.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
