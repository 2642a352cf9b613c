/*
 * Holds one row of the geofence table. MYTDatabaseUtil builds it from a cursor and writes it back
 * with insertOrUpdateGeofence, and only the triggered flag can change after construction. It is
 * Serializable so it can travel in intent extras, both to the save service and to the screen
 * opened from its notification. As an MYTGeoFence it always reports itself as a non-tour,
 * non-beacon fence, so its request id starts with false.
 */
package com.alsanix.android.eo.database.model;

import com.alsanix.android.data.MYTGeoFence;

import java.io.Serializable;

/**
 * An app geofence, stored in the geofence table.
 */
public class MYTDbGeoFence implements MYTGeoFence, Serializable {
    private final int mId;
    private final String mTitle;
    private final String mNotificationText;
    private final double mLatitude;
    private final double mLongitude;
    private final Integer mRadius;
    /**
     * The only mutable field. To mark the fence as done, set it and save the object again; rows
     * holding 1 are left out of MYTGetGeofencesDbJob.
     */
    private boolean mTriggered;

    public MYTDbGeoFence(int id, String title, String notificationText, double latitude, double longitude,
                         Integer radius, boolean triggered) {
        mId = id;
        mTitle = title;
        mNotificationText = notificationText;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mTriggered = triggered;
    }

    public boolean isTriggered() {
        return mTriggered;
    }

    public void setTriggered(boolean triggered) {
        mTriggered = triggered;
    }

    @Override
    public int getUniqueId() {
        return mId;
    }

    @Override
    public boolean isTourGeofence() {
        // false puts "false" before the id in the request id, which keeps app geofence 7 apart
        // from tour stop 7.
        return false;
    }

    @Override
    public boolean isBeacon() {
        return false;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getNotificationText() {
        return mNotificationText;
    }

    @Override
    public double getGeofenceLatitude() {
        return mLatitude;
    }

    @Override
    public double getGeofenceLongitude() {
        return mLongitude;
    }

    @Override
    public Integer getGeofenceRadius() {
        return mRadius;
    }
}
