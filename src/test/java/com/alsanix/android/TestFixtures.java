/*
 * Test classes extend this base and share its helpers. Tour stops are placed by distance and
 * heading from one fixed point and written straight into the tour_stop table. GPS fixes are fed
 * through the shadow LocationManager, and the queue of started services is drained so that each
 * IntentService runs as it would on a device. Tests then read results back through the
 * notification, log and Recorder helpers.
 */
package com.alsanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alsanix.android.core.*;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.service.MYTLocationService;
import com.alsanix.android.ui.geofences.logging.*;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The app with the location permission, AsyncTasks run in place and a Recorder listening. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestFixtures {
    /**
     * Every place in the tests is given as an offset from this point.
     */
    protected static final LatLng CENTRE = new LatLng(-41.2865, 174.7762);
    /**
     * Static, so it keeps growing across all tests in the JVM, and each fix is always a minute
     * later than any fed before it.
     */
    private static long sFixTime = 1_000_000L;

    protected final Application mApp = RuntimeEnvironment.getApplication();
    protected final MYTApplicationModel mModel = MYTApplication.getApplicationModel();
    /**
     * Built with each test instance, so it is registered with the model before any test body runs.
     */
    protected final Recorder mRecorder = new Recorder();

    @Before
    public void setUpFixtures() {
        shadowOf(mApp).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The background part of every AsyncTask now runs at once on the calling thread, while
        // what it posts back still waits for the main looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds an unsaved stop whose id doubles as its name. For example, tourStop(51, 5, 1000)
     * gives Stop 51 of tour 5, 1000 m due east of CENTRE, with a 50 m radius.
     */
    protected static MYTTourStop tourStop(int id, int tourId, double metresEast) {
        MYTTourStop stop = new MYTTourStop();
        stop.mVersionGroupID = id;
        stop.mTourVersionGroupID = tourId;
        stop.mName = "Stop " + id;
        stop.mNotificationText = "Welcome to stop " + id;
        stop.mLatitude = offset(metresEast, 90).latitude;
        stop.mLongitude = offset(metresEast, 90).longitude;
        stop.mRadius = 50;
        return stop;
    }

    protected static MYTTourStop save(MYTTourStop stop) {
        // Every column the stop carries is written, so fields such as mMinAltitude or mAudio must
        // be set before this call to reach the table.
        MYTDatabaseUtil.getDatabase().execSQL("INSERT INTO tour_stop (version_group_id, tour_version_group_id, name, "
                + "notification_text, latitude, longitude, radius, min_altitude, beacon_attributes, audio) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{stop.mVersionGroupID, stop.mTourVersionGroupID,
                stop.mName, stop.mNotificationText, stop.mLatitude, stop.mLongitude, stop.mRadius, stop.mMinAltitude,
                stop.mBeaconAttributes, stop.mAudio});
        return stop;
    }

    /**
     * Heading is in degrees clockwise from north: 0 is north, 90 is east and 180 is south.
     */
    protected static LatLng offset(double metres, double heading) {
        return SphericalUtil.computeOffset(CENTRE, metres, heading);
    }

    /** Feeds a GPS fix, a minute after the last, and runs what it posts to the main looper. */
    protected void feed(LatLng point, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        location.setAltitude(altitude);
        sFixTime += 60_000L;
        location.setTime(sFixTime);
        // Elapsed time is the same instant in nanoseconds, so both clocks of the fix advance
        // together.
        location.setElapsedRealtimeNanos(sFixTime * 1_000_000L);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Listeners registered with the LocationManager get the fix at once, and idling runs
        // whatever they posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each start of an IntentService to it as Android would; returns the other starts. */
    @SuppressWarnings("unchecked")
    protected List<Intent> runIntentServices() throws ClassNotFoundException {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Loops until the queue is empty, so services that a handled IntentService starts are run
        // in the same call; each queued intent must name its component.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
                // Runs what the service posted to the main thread before the next intent is taken.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    protected ServiceController<MYTLocationService> startLocationService(int tourId, String tourName) {
        MYTLocationService.start(mApp, tourId, tourName);
        // The returned controller lets a test deliver later starts to the same service instance.
        return Robolectric.buildService(MYTLocationService.class, shadowOf(mApp).getNextStartedService())
                .create().startCommand(0, 1);
    }

    protected static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    protected Notification notification(int id) {
        // Returns null when no notification with that id has been posted, and tests rely on this
        // to check that nothing was shown.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    protected static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    protected static String component(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Records what the services tell the screens' listeners. */
    protected static class Recorder implements MYTGeofenceLogListener, MYTTourGeofenceListener {
        public final List<String> mLog = new ArrayList<>();
        public final List<Boolean> mFasterUpdates = new ArrayList<>();
        /**
         * Each trigger is stored as tour id and stop id joined by a slash, for example 3/30.
         */
        public final List<String> mTriggers = new ArrayList<>();

        /**
         * Adds itself to both listener lists of the application model, so it hears geofence log
         * events, changes of update rate and triggers.
         */
        Recorder() {
            MYTApplication.getApplicationModel().getGeofenceLogListeners().add(this);
            MYTApplication.getApplicationModel().getGeofenceListeners().add(this);
        }

        public void onGeofenceEvent(MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent) {
            mLog.add(geofenceEvent.toString());
        }

        public void onLocationListenerUpdated(boolean fasterUpdates) {
            mFasterUpdates.add(fasterUpdates);
        }

        public void onGeofenceTriggered(int tourVersionGroupId, int tourStopId) {
            mTriggers.add(tourVersionGroupId + "/" + tourStopId);
        }
    }
}
