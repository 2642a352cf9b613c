// Stand-in for Google Play services location's GeofencingEvent (the Play services host is not
// here). It reads the extras that the GeofencingClient stand-in puts on the geofence PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "transition";
    public static final String EXTRA_REQUEST_IDS = "request_ids";
    public static final String EXTRA_TRIGGERING_LOCATION = "triggering_location";
    public static final String EXTRA_ERROR_CODE = "error_code";

    private final Intent mIntent;

    private GeofencingEvent(Intent intent) {
        mIntent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /**
     * This is always false for intents from the GeofencingClient stub, which sets no error code;
     * Play services reports errors such as GEOFENCE_NOT_AVAILABLE.
     */
    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return mIntent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public int getGeofenceTransition() {
        return mIntent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (String requestId : mIntent.getStringArrayListExtra(EXTRA_REQUEST_IDS)) {
            geofences.add(new Geofence.Builder().setRequestId(requestId).build());
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return mIntent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
    }
}
