/*
 * Lists tour stops from the database and lets the user play a stop's audio. The two intent
 * builders decide what onCreate queries: a stop notification carries a stop id and a tour id, a
 * service notification only an id. onCreate records which tour the screen belongs to and fills the
 * list. While resumed, the activity sits in the shared listener list, so each trigger for its tour
 * replaces the list with the triggered stop. In debuggable builds a menu item opens the geofence
 * log dialog.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;

import java.util.List;

/**
 * Shows tour stops: the one a stop notification names, or those a service notification's id
 * matches (a stop's or a tour's id). While resumed, a trigger for a stop of its tour shows that stop.
 */
public class MYTTourStopActivity extends Activity implements MYTTourGeofenceListener {
    private static final String EXTRA_TOUR_ID = "EXTRA_TOUR_ID";
    private static final String EXTRA_ID = "EXTRA_ID";
    private static final int MENU_GEOFENCE_LOG = 1;

    private int mTourId;

    public static Intent buildIntentForTourStopNotification(@NonNull Context context, int tourVersionGroupId,
                                                            int versionGroupId) {
        // Example: stop 12 of tour 3 gives EXTRA_ID 12 and EXTRA_TOUR_ID 3. The presence of the
        // tour extra is what makes onCreate match only that stop.
        return buildIntentForServiceNotification(context, versionGroupId).putExtra(EXTRA_TOUR_ID, tourVersionGroupId);
    }

    public static Intent buildIntentForServiceNotification(@NonNull Context context, int id) {
        return new Intent(context, MYTTourStopActivity.class).putExtra(EXTRA_ID, id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_stop);
        // A missing EXTRA_ID becomes -1. One argument is enough even for the two-way query below.
        String[] id = {String.valueOf(getIntent().getIntExtra(EXTRA_ID, -1))};
        // ?1 is SQLite's numbered parameter, so both uses bind the same value. With id 3 and no
        // tour extra, this lists stop 3 and every stop of tour 3, sorted by stop id.
        List<MYTTourStop> tourStops = MYTDatabaseUtil.queryTourStops(getIntent().hasExtra(EXTRA_TOUR_ID)
                ? "version_group_id = ?1" : "version_group_id = ?1 OR tour_version_group_id = ?1", id);
        // The tour id comes from the extra when given. Otherwise it is the tour of the first,
        // lowest-id stop found, or -1 when nothing matched.
        mTourId = getIntent().getIntExtra(EXTRA_TOUR_ID, tourStops.isEmpty() ? -1 : tourStops.get(0).getTourVersionGroupId());
        showTourStops(tourStops);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so triggers are shown only while this
        // screen is in front. The copy-on-write list tolerates the change even during a dispatch.
        MYTApplication.getApplicationModel().getGeofenceListeners().add(this);
    }

    @Override
    protected void onPause() {
        MYTApplication.getApplicationModel().getGeofenceListeners().remove(this);
        super.onPause();
    }

    @Override
    public void onGeofenceTriggered(int tourVersionGroupId, int tourStopId) {
        if (tourVersionGroupId == mTourId) {
            // Replaces the whole list with just the triggered stop; an unknown stop id leaves the
            // list empty.
            showTourStops(MYTDatabaseUtil.queryTourStops("version_group_id = ?", new String[]{String.valueOf(tourStopId)}));
        }
    }

    private void showTourStops(@NonNull List<MYTTourStop> tourStops) {
        ViewGroup container = (ViewGroup) findViewById(R.id.tour_stops);
        // Clearing first makes each call a full replacement rather than an append.
        container.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (final MYTTourStop tourStop : tourStops) {
            View item = inflater.inflate(R.layout.item_tour_stop, container, false);
            ((TextView) item.findViewById(R.id.tour_stop_name)).setText(tourStop.getName());
            ((TextView) item.findViewById(R.id.tour_stop_text)).setText(tourStop.getNotificationText());
            View play = item.findViewById(R.id.tour_stop_play);
            // No play button is shown when the audio path is null or empty.
            if (TextUtils.isEmpty(tourStop.getAudio())) {
                play.setVisibility(View.GONE);
            } else {
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // tourStop is final, so each button plays its own stop. The mixin releases
                        // any earlier player first.
                        MYTApplication.getMediaPlayerMixin().play(MYTTourStopActivity.this, tourStop);
                    }
                });
            }
            container.addView(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (MYTApplication.isDebugging()) {
            menu.add(Menu.NONE, MENU_GEOFENCE_LOG, Menu.NONE, R.string.geofence_log);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_GEOFENCE_LOG) {
            // The TAG names the dialog in the fragment manager.
            new MYTGeoFenceEventFragment().show(getFragmentManager(), MYTGeoFenceEventFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
