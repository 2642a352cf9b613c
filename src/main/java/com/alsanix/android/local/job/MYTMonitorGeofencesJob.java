/*
 * Rebuilds the monitored geofence set from scratch. It first removes every current fence, then
 * registers the stored fences again. When tour fences are switched on, the current tour's
 * non-beacon fences are added too. The job gives true only when some fence was registered, and
 * handleException reports a thrown exception and gives false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSAArrayUtil;

/**
 * Simple Background Job that sets up monitoring of the entire geofence list
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class MYTMonitorGeofencesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
    public static final String TAG = MYTMonitorGeofencesJob.class.getSimpleName();

    @Override
    @Nullable
    public Boolean execute(@NonNull Context context, @NonNull Bundle startParameters,
                           @Nullable Handler jobHandler, @Nullable JSAStoppableProcess stoppableProcess)
            throws Exception {
        // The context, parameters, handler and stoppable process are not used, because the work
        // reads only static application state.
        return execute();
    }

    @Nullable
    private static Boolean execute() {

        // Always remove the current Geofences that we're tracking
        MYTGeoFenceUtil.removeAllGeoFences();

        // Get the Geofences in the database, append to a new list and add tour geofences if required
        List<MYTGeoFence> geofenceList = new ArrayList<>();
        // Stored fences go into the list first, and tour fences are appended after them.
        geofenceList.addAll(MYTGetGeofencesDbJob.execute());
        Boolean currentTourEnabled = MYTApplication.getApplicationModel().getCurrentTourGeofencesEnabled();
        // A non-null per-tour setting overrides the global one, so a current value of false with a
        // global value of true still skips tour fences.
        if (currentTourEnabled != null ? currentTourEnabled : MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled()) {
            for (MYTGeoFence geofence : MYTApplication.getApplicationModel().getCurrentTourGeofences()) {
                // Beacon entries are left out, so only location fences reach the geofence
                // registration.
                if (!geofence.isBeacon()) {
                    geofenceList.add(geofence);
                }
            }
        }

        // Only actually start GeoFence monitoring if we found some
        if (JSAArrayUtil.isEmpty(geofenceList)) {
            // Nothing is registered here, so no fences stay monitored, since all of them were
            // removed above.
            return false;
        }
        MYTGeoFenceUtil.addGeoFences(geofenceList);
        return true;
    }

    @Override
    @Nullable
    public Boolean handleException(@NonNull Context context, @NonNull Bundle startParameters,
                                   @NonNull Exception exception, @Nullable Handler jobHandler,
                                   @Nullable JSAStoppableProcess stoppableProcess) {
        // The exception is only reported, and the job then ends with false, as it does when the
        // list is empty.
        MYTRaygunUtil.sendException(exception);
        return false;
    }
}
