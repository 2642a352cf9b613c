/*
 * Holds the geofence state that the services and the screens share. It keeps the listener lists
 * that screens join and leave while visible, the stops being watched closely, the stop ids whose
 * line check has seen box A, the stops already triggered, and the current tour's fences and enable
 * flags. The lists are copy-on-write, so a loop over a getter's result walks a snapshot that adds
 * and removes elsewhere cannot disturb. The getters hand out the live lists, so callers add and
 * remove on them directly. The box-A id set is a plain HashSet and is reached only through its two
 * synchronized methods.
 */
package com.alsanix.android.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** State the services share with the screens; its lists can be iterated while they change. */
public class MYTApplicationModel {
    private final List<MYTGeofenceLogListener> mGeofenceLogListeners = new CopyOnWriteArrayList<>();
    private final List<MYTTourGeofenceListener> mGeofenceListeners = new CopyOnWriteArrayList<>();
    private final List<MYTTourStop> mCloselyMonitoredFences = new CopyOnWriteArrayList<>();
    /**
     * Unique ids of stops whose line check has seen the device in box A. It is a set, so adding an
     * id twice keeps one entry.
     */
    private final Set<Integer> mGeofenceLineEventsForBoxA = new HashSet<>();
    private final List<MYTTourStop> mTriggeredTourStopGeofences = new CopyOnWriteArrayList<>();
    /**
     * Replaced wholesale by setCurrentTourGeofences, which stores the caller's list itself rather
     * than a copy.
     */
    private List<MYTTourStop> mCurrentTourGeofences = new ArrayList<>();
    private Boolean mCurrentTourGeofencesEnabled;
    private boolean mGlobalTourGeofencesEnabled = true;

    public List<MYTGeofenceLogListener> getGeofenceLogListeners() {
        return mGeofenceLogListeners;
    }

    public List<MYTTourGeofenceListener> getGeofenceListeners() {
        return mGeofenceListeners;
    }

    public List<MYTTourStop> getCloselyMonitoredFences() {
        return mCloselyMonitoredFences;
    }

    public synchronized void addCloselyMonitoredFence(@NonNull MYTTourStop tourStop) {
        // Removing by id first keeps at most one entry per stop. Adding stop 12 twice leaves only
        // the later copy, now at the end of the list.
        removeCloselyMonitoredFence(tourStop);
        mCloselyMonitoredFences.add(tourStop);
    }

    // By unique id: the services pass fresh copies of the stop from the database
    public synchronized void removeCloselyMonitoredFence(@NonNull MYTTourStop tourStop) {
        // The loop walks the snapshot taken when it began, so removing from the copy-on-write list
        // inside it neither throws nor skips entries. Every entry with a matching id is removed.
        for (MYTTourStop fence : mCloselyMonitoredFences) {
            if (fence.getUniqueId() == tourStop.getUniqueId()) mCloselyMonitoredFences.remove(fence);
        }
    }

    public synchronized void addGeofenceLineEventForBoxA(int uniqueId) {
        mGeofenceLineEventsForBoxA.add(uniqueId);
    }

    public synchronized boolean hasGeofenceLineEventForBoxA(int uniqueId) {
        return mGeofenceLineEventsForBoxA.contains(uniqueId);
    }

    public void addTriggeredTourStopGeofence(@NonNull MYTTourStop tourStop) {
        // No duplicate check: adding the same stop twice lists it twice.
        mTriggeredTourStopGeofences.add(tourStop);
    }

    public List<MYTTourStop> getTriggeredTourStopGeofences() {
        return mTriggeredTourStopGeofences;
    }

    public List<MYTTourStop> getCurrentTourGeofences() {
        return mCurrentTourGeofences;
    }

    public void setCurrentTourGeofences(@NonNull List<MYTTourStop> currentTourGeofences) {
        mCurrentTourGeofences = currentTourGeofences;
    }

    /** The current tour's own setting; null follows the global one. */
    @Nullable
    public Boolean getCurrentTourGeofencesEnabled() {
        return mCurrentTourGeofencesEnabled;
    }

    public void setCurrentTourGeofencesEnabled(@Nullable Boolean currentTourGeofencesEnabled) {
        mCurrentTourGeofencesEnabled = currentTourGeofencesEnabled;
    }

    public boolean getGlobalTourGeofencesEnabled() {
        return mGlobalTourGeofencesEnabled;
    }

    public void setGlobalTourGeofencesEnabled(boolean globalTourGeofencesEnabled) {
        mGlobalTourGeofencesEnabled = globalTourGeofencesEnabled;
    }
}
