/*
 * Checks which geofences MYTMonitorGeofencesJob leaves registered by walking a fix through each
 * fence and collecting the enter events that come back. Request ids are true or false followed by
 * an id. Tour stops appear as true, for example true10, and the app's own geofences as false, for
 * example false1.
 */
package com.alsanix.android.local.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.alsanix.android.TestFixtures;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Test;

import java.util.*;

public class MYTMonitorGeofencesJobTest extends TestFixtures {
    private final MYTMonitorGeofencesJob mJob = new MYTMonitorGeofencesJob();

    @Test
    public void runRegistersUntriggeredAppGeofencesAndTheTourStopsThatAreNotBeacons() throws Exception {
        // Fences 1 and 2 are untriggered and should be registered, while fence 3 is already
        // triggered and should not be.
        saveGeofence(1, false);
        saveGeofence(2, false);
        saveGeofence(3, true);
        // Stop 10 lies 10 km east, exactly where a visit to id 10 puts the fix. Stop 11 is a
        // beacon at 11 km and is expected to be left out.
        MYTTourStop beacon = tourStop(11, 5, 11000);
        beacon.mBeacon = true;
        mModel.setCurrentTourGeofences(Arrays.asList(tourStop(10, 5, 10000), beacon));

        assertTrue(run());
        assertEquals(Arrays.asList("false1", "false2", "true10"), enteredWhileVisiting(1, 2, 3, 10, 11));

        // A second run replaces the set: with the tour's own setting off, only app geofences
        mModel.setCurrentTourGeofencesEnabled(false);
        assertTrue(run());
        assertEquals(Arrays.asList("false1", "false2"), enteredWhileVisiting(1, 2, 3, 10, 11));
    }

    @Test
    public void tourSettingFallsBackToTheGlobalOneOnlyWhenUnset() throws Exception {
        // With the global setting off and the tour's own setting unset, run returns false. Setting
        // the tour's own flag to true overrides the global one.
        mModel.setCurrentTourGeofences(Collections.singletonList(tourStop(10, 5, 10000)));
        mModel.setGlobalTourGeofencesEnabled(false);
        assertFalse(run());
        mModel.setCurrentTourGeofencesEnabled(true);
        assertTrue(run());
    }

    @Test
    public void failureIsReportedAndReturnsFalse() {
        // Dropping the table makes execute throw, so the failure path can be driven through
        // handleException.
        MYTDatabaseUtil.getDatabase().execSQL("DROP TABLE geofence");
        try {
            run();
            fail("reading a missing table did not fail");
        } catch (Exception e) {
            assertFalse(mJob.handleException(mApp, new Bundle(), e, null, null));
            assertTrue(logged("RaygunClient").get(0).contains(e.toString()));
        }
    }

    private Boolean run() throws Exception {
        return mJob.execute(mApp, new Bundle(), null, null);
    }

    // Fence n lies n km east of the centre
    private static void saveGeofence(int id, boolean triggered) {
        MYTDatabaseUtil.insertOrUpdateGeofence(new MYTDbGeoFence(id, "Geofence " + id, "Text " + id,
                offset(id * 1000, 90).latitude, offset(id * 1000, 90).longitude, 100, triggered));
    }

    /** The request ids of the enter events the device sends while a fix visits each fence. */
    private List<String> enteredWhileVisiting(int... ids) {
        for (int id : ids) {
            feed(offset(id * 1000, 90), 0);
            // Between visits the fix jumps 50 km north, outside every fence, so the next visit is
            // a fresh entry. Fences sit 1 km apart with radii of at most 100 m, so each visit
            // enters only one.
            feed(offset(50000, 0), 0);
        }
        List<String> entered = new ArrayList<>();
        Intent event;
        while ((event = shadowOf(mApp).getNextStartedService()) != null) {
            // The exits caused by the jumps north are dropped here, and an event with no
            // transition reads as 0 and is dropped too.
            if (event.getIntExtra(GeofencingEvent.EXTRA_TRANSITION, 0) == Geofence.GEOFENCE_TRANSITION_ENTER) {
                entered.addAll(event.getStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS));
            }
        }
        return entered;
    }
}
