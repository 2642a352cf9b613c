/*
 * Checks how MYTLocationService handles closely monitored stops. It starts with faster updates and
 * a foreground notification for the tour, and tests each fix against each stop's altitude and
 * line-crossing rules. When a stop passes, the service notifies, records the trigger and drops the
 * stop from close monitoring before going back to normal updates.
 */
package com.alsanix.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.alsanix.android.TestFixtures;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTGeoFenceUtil;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

public class MYTLocationServiceTest extends TestFixtures {

    @Test
    public void lineStopFiresOnAFixInBoxBAfterOneInBoxA() {
        MYTTourStop stop = tourStop(12, 3, 0);
        stop.mBeaconAttributes = "{\"geofence_line_degrees\": 0}";
        MYTGeoFenceUtil.addGeoFences(Collections.<MYTGeoFence>singletonList(stop));
        // The stop is closely monitored before the service starts, so the first start asks for
        // faster updates, which is the single true below.
        mModel.addCloselyMonitoredFence(stop);
        ServiceController<MYTLocationService> service = startLocationService(3, "Harbour Walk");
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Touring Harbour Walk", title(foreground));
        assertEquals(MYTTourStopActivity.class.getName(), component(shadowOf(foreground.contentIntent).getSavedIntent()));
        assertEquals("[true]", mRecorder.mFasterUpdates.toString());

        feed(offset(20, 0), 0);
        // North of the line is box B and south is box A, so these fixes log box B without box A
        // and then box A, with no notification yet.
        feed(offset(20, 180), 0);
        assertNull(notification(12));
        // The first fix entered the stop's circle and queued an enter event. Clearing it leaves
        // the trigger's own start of this service as the next one.
        shadowOf(mApp).clearStartedServices();
        feed(offset(20, 0), 0);

        assertEquals("You have reached Stop 12", title(notification(12)));
        assertTrue(logged("Tracker").get(0).contains("/app/1584/tour/3/stop/12/geofence"));
        assertEquals(12, mModel.getTriggeredTourStopGeofences().get(0).getUniqueId());
        assertTrue(mModel.getCloselyMonitoredFences().isEmpty());
        assertTrue(mRecorder.mLog.toString().matches(".*in box B without box A.*in box A.*triggered.*"));
        assertEquals("[3/12]", mRecorder.mTriggers.toString());

        // The update that follows keeps the title and goes back to the normal request
        service.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 2);
        assertEquals("Touring Harbour Walk", title(shadowOf(service.get()).getLastForegroundNotification()));
        assertEquals("[true, false]", mRecorder.mFasterUpdates.toString());

        // The stop's geofence is gone from the device: leaving its circle sends no exit event
        feed(offset(500, 0), 0);
        assertNull(shadowOf(mApp).getNextStartedService());

        // stop records a stopService call, and destroying the controller then takes the service
        // out of the foreground.
        MYTLocationService.stop(mApp);
        assertEquals(MYTLocationService.class.getName(), component(shadowOf(mApp).getNextStoppedService()));
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void stopThatFailsACheckStaysCloselyMonitored() {
        MYTTourStop high = tourStop(20, 3, 0);
        high.mMinAltitude = 100;
        MYTTourStop line = tourStop(21, 3, 1000);
        line.mBeaconAttributes = "{\"geofence_line_degrees\": 0}";
        mModel.addCloselyMonitoredFence(high);
        mModel.addCloselyMonitoredFence(line);
        startLocationService(3, "Harbour Walk");

        // The fix at CENTRE is 10 m high against stop 20's minimum of 100, and 1 km west of stop
        // 21's line. Each stop fails its check, so both stay closely monitored.
        feed(CENTRE, 10);

        assertTrue(mRecorder.mLog.toString().matches(".*Stop 20: outside altitude 100..null.*Stop 21: outside both line boxes.*"));
        assertEquals(2, mModel.getCloselyMonitoredFences().size());
        assertNull(notification(20));
        assertTrue(mRecorder.mTriggers.isEmpty());
    }
}
