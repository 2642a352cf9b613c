/*
 * Callback that a screen registers in the shared model to hear that a tour stop's geofence
 * triggered, given the tour's id and the stop's id.
 */
package com.alsanix.android.data;

public interface MYTTourGeofenceListener {
    void onGeofenceTriggered(int tourVersionGroupId, int tourStopId);
}
