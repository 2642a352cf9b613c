/*
 * Displays one app geofence's title and notification text. The notification builds its intent
 * through buildIntent, which adds the geofence as a Serializable extra. onCreate casts the extra
 * back and fills the two text views, so the extra key must be the same on both sides.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;

/**
 * Shows an app geofence, opened from its notification.
 */
public class MYTGeoFenceActivity extends Activity {
    private static final String EXTRA_GEOFENCE = "EXTRA_GEOFENCE";

    public static Intent buildIntent(@NonNull Intent intent, @NonNull MYTDbGeoFence geofence) {
        // Adds the extra to the caller's intent and returns that same intent, so the call can sit
        // in a chain.
        return intent.putExtra(EXTRA_GEOFENCE, geofence);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence);
        MYTDbGeoFence geofence = (MYTDbGeoFence) getIntent().getSerializableExtra(EXTRA_GEOFENCE);
        ((TextView) findViewById(R.id.geofence_title)).setText(geofence.getTitle());
        ((TextView) findViewById(R.id.geofence_text)).setText(geofence.getNotificationText());
    }
}
