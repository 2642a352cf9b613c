/*
 * Pins MYTGeoFenceUtil's behaviour on fixed cases: request ids for tour stops versus app
 * geofences, line degrees read from beacon attribute JSON, inclusive altitude bounds, and the two
 * polygons built on either side of a line fence.
 */
package com.alsanix.android.util;

import static org.junit.Assert.*;

import com.alsanix.android.TestFixtures;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.junit.Test;

import java.util.ArrayList;

import nz.co.jsalibrary.android.tuple.JSATuple;

public class MYTGeoFenceUtilTest extends TestFixtures {

    @Test
    public void requestIdTellsTourStopsFromAppGeofences() {
        // The id is a boolean followed by the number: "true12" for the tour stop and "false7" for
        // the app fence.
        assertEquals("true12", MYTGeoFenceUtil.createRequestId(tourStop(12, 3, 0)));
        assertEquals("false7", MYTGeoFenceUtil.createRequestId(new MYTDbGeoFence(7, "t", "n", 0, 0, 10, false)));
    }

    @Test
    public void lineDegreesAreReadFromTheBeaconAttributes() {
        // A null, a missing key and text that is not JSON all give null.
        assertEquals(45.5, MYTGeoFenceUtil.getGeofenceLineDegrees("{\"geofence_line_degrees\": 45.5}"), 0);
        assertNull(MYTGeoFenceUtil.getGeofenceLineDegrees(null));
        assertNull(MYTGeoFenceUtil.getGeofenceLineDegrees("{\"uuid\": \"x\"}"));
        assertNull(MYTGeoFenceUtil.getGeofenceLineDegrees("geofence_line_degrees=45"));
    }

    @Test
    public void altitudeRangeChecksOnlyTheBoundsThatAreSet() {
        // Both bounds are inclusive (10 and 20 pass, 9.9 and 20.1 fail), and a null bound is not
        // checked.
        assertTrue(MYTGeoFenceUtil.wasEventInAltitudeRange(10, 10, null));
        assertFalse(MYTGeoFenceUtil.wasEventInAltitudeRange(9.9, 10, null));
        assertTrue(MYTGeoFenceUtil.wasEventInAltitudeRange(20, null, 20));
        assertFalse(MYTGeoFenceUtil.wasEventInAltitudeRange(20.1, null, 20));
        assertFalse(MYTGeoFenceUtil.wasEventInAltitudeRange(25, 10, 20));
    }

    @Test
    public void boxALiesSouthOfAnEastWestLineAndTurnsClockwise() {
        assertBoxes(0, offset(20, 180), offset(20, 0));
        assertBoxes(90, offset(20, 270), offset(20, 90));
    }

    /**
     * Besides checking which side each point lands on, this requires a point 80 out on the A side,
     * at lineDegrees + 180, to fall outside box A, so the box's depth is bounded.
     */
    private static void assertBoxes(double lineDegrees, LatLng inA, LatLng inB) {
        JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> boxes = MYTGeoFenceUtil.createBoundsForHorizontalLineFence(
                CENTRE.latitude, CENTRE.longitude, 50, lineDegrees);
        assertTrue(PolyUtil.containsLocation(inA, boxes.getA(), false));
        assertFalse(PolyUtil.containsLocation(inA, boxes.getB(), false));
        assertTrue(PolyUtil.containsLocation(inB, boxes.getB(), false));
        assertFalse(PolyUtil.containsLocation(offset(80, lineDegrees + 180), boxes.getA(), false));
    }
}
