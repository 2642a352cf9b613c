/*
 * Turns the app's fences into platform geofences and holds the rules that decide whether a
 * reported transition counts. Registration and removal all go through one PendingIntent aimed at
 * MYTGeofenceIntentService. It is built the same way each time, so removeAllGeoFences matches what
 * addGeoFences registered. Request ids encode the fence kind and id, so removeGeoFences takes ids
 * built by createRequestId. The line-degree, altitude-range and line-box helpers read a stop's
 * beacon attributes, altitude bounds and radius.
 */
package com.alsanix.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.service.MYTGeofenceIntentService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.tuple.JSATuple;

/** Registers the app's geofences with the device; the rules of the geofence checks. */
public class MYTGeoFenceUtil {
    // "true12" for tour stop 12, "false7" for app geofence 7: MYTGeofenceIntentService parses this
    public static String createRequestId(@NonNull MYTGeoFence fence) {
        // String.valueOf(boolean) gives "true" or "false", and the id follows with no separator.
        return String.valueOf(fence.isTourGeofence()) + fence.getUniqueId();
    }

    // Each fence is a circle that never expires and reports enter and exit to MYTGeofenceIntentService
    public static void addGeoFences(@NonNull List<MYTGeoFence> fences) {
        List<Geofence> geofences = new ArrayList<>();
        for (MYTGeoFence fence : fences) {
            // The radius is unboxed to a float here, so each fence needs a non-null radius.
            geofences.add(new Geofence.Builder()
                    .setRequestId(createRequestId(fence))
                    .setCircularRegion(fence.getGeofenceLatitude(), fence.getGeofenceLongitude(), fence.getGeofenceRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).build();
        // All fences in the list go in one request with the shared PendingIntent.
        getGeofencingClient().addGeofences(request, getGeofencePendingIntent());
    }

    public static void removeGeoFences(@NonNull List<String> requestIds) {
        // Ids must be in the createRequestId form, such as "true12".
        getGeofencingClient().removeGeofences(requestIds);
    }

    public static void removeAllGeoFences() {
        // Removes every fence registered with this PendingIntent, whatever its id.
        getGeofencingClient().removeGeofences(getGeofencePendingIntent());
    }

    private static GeofencingClient getGeofencingClient() {
        return LocationServices.getGeofencingClient(MYTApplication.getContext());
    }

    private static PendingIntent getGeofencePendingIntent() {
        Context context = MYTApplication.getContext();
        Intent intent = new Intent(context, MYTGeofenceIntentService.class);
        // The context, class, request code 0 and extras are the same every time, so the system
        // hands back the same PendingIntent and removal by intent finds it.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps the geofence status codes to log text; any other code is appended after a fixed prefix.
     */
    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Your app has registered too many geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Your app has provided too many PendingIntents";
            default:
                return "Unknown geofence error: " + errorCode;
        }
    }

    // Null when the beacon attributes are missing, not JSON or lack the key
    @Nullable
    public static Double getGeofenceLineDegrees(@Nullable String beaconAttributes) {
        if (beaconAttributes == null) {
            return null;
        }
        try {
            JSONObject attributes = new JSONObject(beaconAttributes);
            // Example: {"geofence_line_degrees": 45} gives 45.0 and {} gives null. A non-JSON
            // string, or a value that is not a number, lands in the catch.
            return attributes.has("geofence_line_degrees") ? attributes.getDouble("geofence_line_degrees") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean wasEventInAltitudeRange(double altitude, @Nullable Integer minAltitude,
                                                  @Nullable Integer maxAltitude) {
        // Both bounds are inclusive and a null bound is open. With min 100 and max 120, altitude
        // 120.0 passes and 120.5 fails; with both bounds null, any altitude passes.
        return (minAltitude == null || altitude >= minAltitude) && (maxAltitude == null || altitude <= maxAltitude);
    }

    // Boxes A and B, 2 x radius along a line through the centre and radius deep: at 0 degrees the
    // line runs west to east with A south of it; lineDegrees turns it clockwise
    public static JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> createBoundsForHorizontalLineFence(
            double latitude, double longitude, @NonNull Integer radius, double lineDegrees) {
        LatLng centre = new LatLng(latitude, longitude);
        // The endpoints of the dividing line, radius metres either side of the centre; at 0
        // degrees they lie due east and due west.
        LatLng east = SphericalUtil.computeOffset(centre, radius, lineDegrees + 90);
        LatLng west = SphericalUtil.computeOffset(centre, radius, lineDegrees + 270);
        // The first element is box A, pushed back from the line (south at 0 degrees); the second
        // is box B, pushed forward (north). Example: radius 50 at 45 degrees gives a line running
        // from north-west to south-east, 100 m long. Box A extends 50 m to the south-west and box
        // B 50 m to the north-east.
        return new JSATuple<>(createBox(east, west, radius, lineDegrees + 180), createBox(east, west, radius, lineDegrees));
    }

    /**
     * The corners go in order east, west, then both endpoints moved depth metres along heading, so
     * the list traces the rectangle's edge instead of crossing its diagonal.
     */
    private static ArrayList<LatLng> createBox(@NonNull LatLng east, @NonNull LatLng west, double depth, double heading) {
        ArrayList<LatLng> box = new ArrayList<>();
        box.add(east);
        box.add(west);
        box.add(SphericalUtil.computeOffset(west, depth, heading));
        box.add(SphericalUtil.computeOffset(east, depth, heading));
        return box;
    }

    public static class MYTGeoFenceException extends Exception {
        public MYTGeoFenceException(String message) {
            super(message);
        }
    }
}
