/*
 * Drives MYTGeofenceIntentService end to end. A stop or app geofence is registered, a fix is fed
 * inside it, and runIntentServices hands the queued enter event to the service. Each test then
 * checks the notification, the analytics log, the model's triggered and closely monitored lists,
 * and what the Recorder heard. The last test builds malformed events by hand to check that each
 * problem is reported and nothing is shown.
 */
package com.alsanix.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.TestFixtures;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.job.MYTGetGeofencesDbJob;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.google.android.gms.location.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.*;

public class MYTGeofenceIntentServiceTest extends TestFixtures {

    @Test
    public void tourStopNotifiesOnEntry() throws Exception {
        // Stop 30 lies on CENTRE with a 50 m radius, so the fix below enters it.
        register(tourStop(30, 3, 0));

        feed(CENTRE, 0);
        runIntentServices();

        assertEquals("You have reached Stop 30", title(notification(30)));
        assertEquals("Welcome to stop 30", text(notification(30)));
        // Intents have no value equality, so both are compared as URIs.
        assertEquals(MYTTourStopActivity.buildIntentForTourStopNotification(mApp, 3, 30)
                .toUri(0), shadowOf(notification(30).contentIntent).getSavedIntent().toUri(0));
        assertTrue(logged("Tracker").get(0).contains("/app/1584/tour/3/stop/30/geofence"));
        assertEquals(30, mModel.getTriggeredTourStopGeofences().get(0).getUniqueId());
        assertTrue(mRecorder.mLog.get(0).contains("triggered"));
        assertEquals("[3/30]", mRecorder.mTriggers.toString());

        // Its geofence is removed from the device, so leaving sends no event
        feed(offset(500, 0), 0);
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void tourStopEnteredTooLowIsCloselyMonitoredInstead() throws Exception {
        MYTTourStop stop = tourStop(31, 3, 0);
        stop.mMinAltitude = 100;
        register(stop);

        // The fix is inside the circle but only 10 m high against a minimum of 100. Instead of
        // notifying, the service starts MYTLocationService and puts the stop on the closely
        // monitored list.
        feed(CENTRE, 10);

        assertEquals(MYTLocationService.class.getName(), component(runIntentServices().get(0)));
        assertNull(notification(31));
        assertEquals(31, mModel.getCloselyMonitoredFences().get(0).getUniqueId());
        assertTrue(mRecorder.mTriggers.isEmpty());
    }

    @Test
    public void lineStopNotifiesOnlyWhenEnteredInBoxBAfterBoxA() throws Exception {
        MYTTourStop stop = tourStop(32, 3, 0);
        stop.mBeaconAttributes = "{\"geofence_line_degrees\": 0}";
        register(stop);

        // With line degrees 0, a fix 20 m north falls in box B. Entering there with no box A first
        // gives no notification, only close monitoring.
        feed(offset(20, 0), 0);
        runIntentServices();
        assertNull(notification(32));
        assertEquals(1, mModel.getCloselyMonitoredFences().size());
        // Leaving the circle takes the stop off close monitoring, so the crossing has to start
        // over.
        feed(offset(500, 0), 0);
        runIntentServices();
        assertTrue(mModel.getCloselyMonitoredFences().isEmpty());

        // 20 m south is box A. These three fixes queue an enter, an exit and an enter, which the
        // next runIntentServices handles in order, so box A still counts after the exit.
        feed(offset(20, 180), 0);
        feed(offset(500, 0), 0);
        feed(offset(20, 0), 0);
        runIntentServices();
        assertEquals("You have reached Stop 32", title(notification(32)));
        assertEquals("[3/32]", mRecorder.mTriggers.toString());
    }

    @Test
    public void appGeofenceNotifiesOpensItsScreenAndIsStoredAsTriggered() throws Exception {
        // The app geofence is written through its IntentService, so the queue is run to store it
        // before its fences are read back for registering.
        MYTDatabaseUtil.InsertOrUpdateGeofenceIntentService.startService(
                new MYTDbGeoFence(7, "Museum", "Free entry today", CENTRE.latitude, CENTRE.longitude, 100, false));
        runIntentServices();
        MYTGeoFenceUtil.addGeoFences(new ArrayList<MYTGeoFence>(MYTGetGeofencesDbJob.execute()));

        feed(CENTRE, 0);
        runIntentServices();

        assertEquals("Museum", title(notification(7)));
        assertEquals("Free entry today", text(notification(7)));
        Activity screen = Robolectric.buildActivity(MYTGeoFenceActivity.class,
                shadowOf(notification(7).contentIntent).getSavedIntent()).setup().get();
        assertEquals("Museum", ((TextView) screen.findViewById(R.id.geofence_title)).getText());
        assertEquals("Free entry today", ((TextView) screen.findViewById(R.id.geofence_text)).getText());
        // Fence 7 is now stored as triggered, so the read of fences to register returns none.
        assertTrue(MYTGetGeofencesDbJob.execute().isEmpty());
    }

    @Test
    public void badEventsAreReportedAndShowNothing() throws Exception {
        // No fix ever reaches Gallery, and every event below is built by hand and sent straight to
        // the service.
        MYTDatabaseUtil.insertOrUpdateGeofence(new MYTDbGeoFence(8, "Gallery", "Open late", 0, 0, 100, false));

        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "false8")
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        send(event(4, "false8"));
        // Four bad ids give four reports: maybe8 has an unknown prefix, falseX has no number,
        // false99 has no stored geofence and true99 has no stored tour stop.
        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "maybe8", "falseX", "false99", "true99"));
        assertNull(notification(8));

        // One bad geofence in an event does not stop the others
        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "maybe8", "false8"));
        // maybe8 made the seventh report, yet false8 in the same event still gave its
        // notification.
        assertEquals("Gallery", title(notification(8)));

        List<String> reports = logged("RaygunClient");
        assertEquals(7, reports.size());
        assertTrue(reports.get(0).contains("Geofence service is not available now"));
        assertTrue(reports.get(1).contains("invalid transition type 4"));
        assertTrue(reports.get(2).contains("invalid request id"));
        assertTrue(reports.get(3).contains("NumberFormatException"));
        assertTrue(reports.get(4).contains("Geofence not found in database for id: 99"));
        assertTrue(reports.get(5).contains("Tour Stop not found in database for id: 99"));
        assertTrue(reports.get(6).contains("invalid request id"));
    }

    private void register(MYTTourStop stop) {
        save(stop);
        MYTGeoFenceUtil.addGeoFences(Collections.<MYTGeoFence>singletonList(stop));
    }

    /**
     * Mirrors the extras a geofencing event carries, with an empty gps fix as the triggering
     * location.
     */
    private Intent event(int transition, String... requestIds) {
        return new Intent(mApp, MYTGeofenceIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList(requestIds)))
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, new Location("gps"));
    }

    private void send(Intent event) throws ClassNotFoundException {
        mApp.startService(event);
        runIntentServices();
    }
}
