/*
 * Checks MYTTourStopActivity from each way it is opened. A stop notification shows that one stop,
 * and a service notification lists the stored stops of a tour. The options menu opens a geofence
 * log that listens only while it is shown. The play button starts audio under a media service
 * notification that has a pause action. Stop 50 of tour 5 and stop 60 of tour 6 are stored before
 * each test.
 */
package com.alsanix.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.TestFixtures;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.service.MYTGeofenceIntentService;
import com.alsanix.android.service.MYTMediaPlayerService;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;
import com.alsanix.android.util.MYTGeoFenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.*;

public class MYTTourStopActivityTest extends TestFixtures {

    @Before
    public void setUp() {
        save(tourStop(50, 5, 0));
        save(tourStop(60, 6, 0));
    }

    @Test
    public void stopNotificationOpensItsStopAndATriggerOfTheTourShowsTheNext() throws Exception {
        // Built again rather than saved again, so it matches the row stored in setUp.
        MYTTourStop first = tourStop(50, 5, 0);
        // The notification is sent directly, without a geofence event, to get the intent it opens.
        MYTGeofenceIntentService.sendNotification(mApp, first, MYTGeofenceIntentService.buildTourStopIntent(mApp, first));
        Activity screen = open(shadowOf(notification(50).contentIntent).getSavedIntent());
        assertEquals(Collections.singletonList("Stop 50|Welcome to stop 50"), shownStops(screen));

        // Stop 51 of the same tour sits 1 km east. The fix there triggers it, and the screen that
        // is already open switches to it.
        MYTGeoFenceUtil.addGeoFences(Collections.<MYTGeoFence>singletonList(save(tourStop(51, 5, 1000))));
        feed(offset(1000, 90), 0);
        runIntentServices();
        assertEquals(Collections.singletonList("Stop 51|Welcome to stop 51"), shownStops(screen));
    }

    @Test
    public void serviceNotificationOpensTheTourStops() {
        save(tourStop(51, 5, 0));
        Activity screen = open(MYTTourStopActivity.buildIntentForServiceNotification(mApp, 5));
        // Both stored stops of tour 5 are listed, 50 then 51. Neither has audio, and the play
        // button is expected to be hidden.
        assertEquals(Arrays.asList("Stop 50|Welcome to stop 50", "Stop 51|Welcome to stop 51"), shownStops(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.tour_stop_play).getVisibility());
    }

    @Test
    public void geofenceLogListsEventsWhileShownOnly() {
        MYTTourStop high = tourStop(70, 6, 0);
        high.mMinAltitude = 100;
        // Stop 70 is not stored; it is only put on close monitoring so the location service has a
        // stop to check.
        mModel.addCloselyMonitoredFence(high);
        Activity screen = open(MYTTourStopActivity.buildIntentForServiceNotification(mApp, 6));
        MenuItem item = shadowOf(screen).getOptionsMenu().getItem(0);
        assertEquals(mApp.getString(R.string.geofence_log), item.getTitle().toString());
        shadowOf(screen).clickMenuItem(item.getItemId());
        // Idling lets the fragment transaction that shows the log finish before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MYTGeoFenceEventFragment log = (MYTGeoFenceEventFragment) screen.getFragmentManager()
                .findFragmentByTag(MYTGeoFenceEventFragment.TAG);
        ListView events = (ListView) log.getView().findViewById(R.id.geofence_log_events);

        startLocationService(6, "Hill Walk");
        // The fix at 10 m fails stop 70's 100 m minimum, and the shown log receives this as its
        // one event.
        feed(CENTRE, 10);
        assertEquals(mApp.getString(R.string.geofence_log_fast_updates),
                ((TextView) log.getView().findViewById(R.id.geofence_log_updates)).getText().toString());
        assertEquals(1, events.getAdapter().getCount());
        assertTrue(events.getAdapter().getItem(0).toString().contains("Stop 70: outside altitude"));

        log.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // After dismissal the log has left the model's listener list, so this second failing fix
        // adds no row.
        feed(CENTRE, 10);
        assertFalse(mModel.getGeofenceLogListeners().contains(log));
        assertEquals(1, events.getAdapter().getCount());
    }

    @Test
    public void playButtonPlaysTheStopUnderAPauseNotification() throws Exception {
        MYTTourStop stop = tourStop(40, 3, 0);
        stop.mAudio = "/sdcard/tours/stop40.mp3";
        // The shadow player needs media info for a source before it can play; here the source is
        // 60 s long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stop.mAudio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created, so the first one is the player the
        // button makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        open(MYTTourStopActivity.buildIntentForServiceNotification(mApp, save(stop).mVersionGroupID))
                .findViewById(R.id.tour_stop_play).performClick();
        // The click starts playback and queues a start of MYTMediaPlayerService, which is built
        // from that intent next.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        ServiceController<MYTMediaPlayerService> service = Robolectric.buildService(MYTMediaPlayerService.class,
                shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stop 40", title(notification));
        assertEquals(mApp.getString(R.string.player_audio), text(notification));
        assertEquals(MYTTourStopActivity.class.getName(), component(shadowOf(notification.contentIntent).getSavedIntent()));
        assertEquals("Pause", notification.actions[0].title.toString());

        // Sending the pause action pauses the player and has the service stopped.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        assertEquals(MYTMediaPlayerService.class.getName(), component(shadowOf(mApp).getNextStoppedService()));
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(MYTTourStopActivity.class, intent).setup().get();
    }

    private static List<String> shownStops(Activity screen) {
        List<String> shown = new ArrayList<>();
        ViewGroup stops = (ViewGroup) screen.findViewById(R.id.tour_stops);
        for (int i = 0; i < stops.getChildCount(); i++) {
            View stop = stops.getChildAt(i);
            // Each stop row reads as name|text, for example Stop 50|Welcome to stop 50.
            shown.add(((TextView) stop.findViewById(R.id.tour_stop_name)).getText() + "|"
                    + ((TextView) stop.findViewById(R.id.tour_stop_text)).getText());
        }
        return shown;
    }
}
