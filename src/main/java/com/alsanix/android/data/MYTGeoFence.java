/*
 * Common view of the two fence kinds, app geofences and tour stops, so registration and
 * notification code can treat either one alike; the radius is boxed and may be null.
 */
package com.alsanix.android.data;

/**
 * A fence that can be monitored and notified: an app geofence or a tour stop.
 */
public interface MYTGeoFence {
    int getUniqueId();

    boolean isTourGeofence();

    boolean isBeacon();

    String getTitle();

    String getNotificationText();

    double getGeofenceLatitude();

    double getGeofenceLongitude();

    /** In metres. */
    Integer getGeofenceRadius();
}
