/*
 * Callbacks for the geofence log: one for each checked geofence event, and one when the location
 * listener switches between faster and normal updates.
 */
package com.alsanix.android.ui.geofences.logging;

import android.support.annotation.NonNull;

public interface MYTGeofenceLogListener {
    void onGeofenceEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent);

    void onLocationListenerUpdated(boolean fasterUpdates);
}
