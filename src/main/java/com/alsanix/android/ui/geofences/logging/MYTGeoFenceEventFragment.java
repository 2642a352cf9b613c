/*
 * Shows a debugging dialog that logs geofence checks as they happen. onCreateView builds the list
 * adapter and the update-speed label. The fragment then joins the shared log-listener list in
 * onStart and leaves it in onStop, so events reach it only while it is visible and earlier events
 * are never shown. Each event arrives as a GeofenceEvent whose text is fixed at creation, and the
 * list displays it through toString. The second callback switches the label between the fast and
 * normal update texts.
 */
package com.alsanix.android.ui.geofences.logging;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/** The developer's geofence log: while shown, the services' geofence events and the update speed. */
public class MYTGeoFenceEventFragment extends DialogFragment implements MYTGeofenceLogListener {
    public static final String TAG = MYTGeoFenceEventFragment.class.getSimpleName();

    private TextView mUpdatesView;
    private ArrayAdapter<GeofenceEvent> mEventsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.geofence_log);
        View view = inflater.inflate(R.layout.fragment_geofence_log, container, false);
        mUpdatesView = (TextView) view.findViewById(R.id.geofence_log_updates);
        // simple_list_item_1 displays each item's toString, which is the event's preformatted
        // line.
        mEventsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.geofence_log_events)).setAdapter(mEventsAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView runs before onStart, so the adapter and label already exist when callbacks
        // start arriving.
        MYTApplication.getApplicationModel().getGeofenceLogListeners().add(this);
    }

    @Override
    public void onStop() {
        MYTApplication.getApplicationModel().getGeofenceLogListeners().remove(this);
        super.onStop();
    }

    @Override
    public void onGeofenceEvent(@NonNull GeofenceEvent geofenceEvent) {
        // Appends at the bottom; ArrayAdapter notifies the list on each add by default.
        mEventsAdapter.add(geofenceEvent);
    }

    @Override
    public void onLocationListenerUpdated(boolean fasterUpdates) {
        mUpdatesView.setText(fasterUpdates ? R.string.geofence_log_fast_updates : R.string.geofence_log_normal_updates);
    }

    /** One geofence check as one line: fence, outcome, place, altitude and which service checked it. */
    public static class GeofenceEvent {
        private final String mText;

        /**
         * The constructor is private, so events come only from the factories below, each of which
         * fixes the outcome text.
         */
        private GeofenceEvent(String title, String outcome, LatLng at, double altitude, boolean fromGeofenceService) {
            // Locale.US keeps the decimal point a dot whatever the device language. Example: title
            // Stop, outcome exited, at 10.5,20.25, altitude 12.34, not from the geofence service
            // gives "[location] Stop: exited at 10.500000,20.250000, 12.3 m".
            mText = String.format(Locale.US, "[%s] %s: %s at %.6f,%.6f, %.1f m",
                    fromGeofenceService ? "geofence" : "location", title, outcome, at.latitude, at.longitude, altitude);
        }

        public static GeofenceEvent createForFailedAltitude(String title, LatLng at, double altitude, Integer minAltitude,
                                                            Integer maxAltitude, boolean fromGeofenceService) {
            // A missing bound prints as null: min 100 with no max gives "outside altitude
            // 100..null".
            return new GeofenceEvent(title, "outside altitude " + minAltitude + ".." + maxAltitude, at, altitude,
                    fromGeofenceService);
        }

        public static GeofenceEvent createForFailedLine(String title, LatLng at, double altitude, boolean insideBoxA,
                                                        boolean fromGeofenceService) {
            // Being in box A counts as a failed line check here, as does reaching box B without
            // box A first.
            return new GeofenceEvent(title, insideBoxA ? "in box A" : "in box B without box A", at, altitude,
                    fromGeofenceService);
        }

        public static GeofenceEvent createForFailedLineOutside(String title, LatLng at, double altitude,
                                                               boolean fromGeofenceService) {
            return new GeofenceEvent(title, "outside both line boxes", at, altitude, fromGeofenceService);
        }

        public static GeofenceEvent createForTriggered(String title, LatLng at, double altitude, boolean altitudeEnabled,
                                                       boolean lineEnabled, boolean fromGeofenceService) {
            // Example: with altitude checked and line not, the outcome reads "triggered, altitude
            // checked".
            return new GeofenceEvent(title, "triggered" + (altitudeEnabled ? ", altitude checked" : "")
                    + (lineEnabled ? ", line checked" : ""), at, altitude, fromGeofenceService);
        }

        public static GeofenceEvent createForExitedFence(String title, LatLng at, double altitude,
                                                         boolean fromGeofenceService) {
            return new GeofenceEvent(title, "exited", at, altitude, fromGeofenceService);
        }

        @Override
        public String toString() {
            return mText;
        }
    }
}
