// Stand-in for Google Play services location's GeofencingClient (the Play services host is not
// here). The app's geofences are shared by all of its clients; each GPS fix from Android's
// LocationManager that moves into or out of a geofence's circle sends its PendingIntent with the
// extras GeofencingEvent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class GeofencingClient {
    private static Registry sRegistry;

    private final Registry mRegistry;

    GeofencingClient(Context context) {
        synchronized (GeofencingClient.class) {
            if (sRegistry == null || sRegistry.mContext != context.getApplicationContext()) {
                // Fences live only in this process's memory, whereas Play services keeps
                // registered geofences, and still fires them, after the app's process has ended.
                sRegistry = new Registry(context.getApplicationContext());
            }
            mRegistry = sRegistry;
        }
    }

    /** Adds the geofences, replacing any with the same request id. */
    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        // No Task comes back here, unlike Play services, so callers get no completion or failure
        // result.
        synchronized (mRegistry) {
            for (Geofence geofence : request.getGeofences()) {
                mRegistry.put(geofence.getRequestId(), new Registered(geofence, pendingIntent));
            }
            mRegistry.listen();
        }
    }

    public void removeGeofences(List<String> requestIds) {
        synchronized (mRegistry) {
            mRegistry.keySet().removeAll(requestIds);
            mRegistry.listen();
        }
    }

    public void removeGeofences(PendingIntent pendingIntent) {
        synchronized (mRegistry) {
            for (Iterator<Registered> i = mRegistry.values().iterator(); i.hasNext(); ) {
                if (i.next().mPendingIntent.equals(pendingIntent)) i.remove();
            }
            mRegistry.listen();
        }
    }

    private static final class Registered {
        final Geofence mGeofence;
        final PendingIntent mPendingIntent;
        boolean mInside;

        Registered(Geofence geofence, PendingIntent pendingIntent) {
            mGeofence = geofence;
            mPendingIntent = pendingIntent;
        }
    }

    /** The app's geofences by request id; listens to the GPS provider while it has any. */
    private static final class Registry extends LinkedHashMap<String, Registered> implements LocationListener {
        final Context mContext;

        Registry(Context context) {
            mContext = context;
        }

        void listen() {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);
            if (!isEmpty()) {
                // This takes every GPS fix, with no minimum time or distance; Play services
                // chooses its own location sources and pacing.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper());
            }
        }

        @Override
        public synchronized void onLocationChanged(Location location) {
            for (Registered fence : new ArrayList<>(values())) {
                Geofence geofence = fence.mGeofence;
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        geofence.getLatitude(), geofence.getLongitude(), distance);
                boolean inside = distance[0] <= geofence.getRadius();
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if (inside != fence.mInside && (geofence.getTransitionTypes() & transition) != 0) {
                    // Each intent names a single fence, where Play services may list several
                    // fences triggered together.
                    Intent event = new Intent()
                            .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                            .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS,
                                    new ArrayList<>(Collections.singletonList(geofence.getRequestId())))
                            .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
                    try {
                        fence.mPendingIntent.send(mContext, 0, event);
                    } catch (PendingIntent.CanceledException e) {
                        Log.w("GeofencingClient", "Geofence PendingIntent was cancelled", e);
                    }
                }
                fence.mInside = inside;
            }
        }
    }
}
