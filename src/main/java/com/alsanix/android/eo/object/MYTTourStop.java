/*
 * Holds one row of the tour_stop table. MYTDatabaseUtil fills its public fields column by column,
 * and the screens and the geofence code read them through getters. As an MYTGeoFence it maps the
 * version group id to the unique id and the name to the title, so a stop's request id is "true"
 * followed by that id. The altitude bounds and beacon attributes feed the extra checks in
 * MYTGeoFenceUtil, and the audio path feeds MYTMediaMixin.
 */
package com.alsanix.android.eo.object;

import com.alsanix.android.data.MYTGeoFence;

/**
 * A stop of a tour, with the geofence that notifies it. The version group id is its database key
 * and its unique id.
 */
public class MYTTourStop implements MYTGeoFence {
    public int mVersionGroupID;
    public int mTourVersionGroupID;
    public String mName;
    public String mNotificationText;
    public double mLatitude;
    public double mLongitude;
    public Integer mRadius;
    /**
     * Either altitude bound may be null, meaning there is no limit on that side.
     */
    public Integer mMinAltitude;
    public Integer mMaxAltitude;
    /** A JSON object, such as {"geofence_line_degrees": 45}; may be null. */
    public String mBeaconAttributes;
    /**
     * Read from a 0/1 column.
     */
    public boolean mBeacon;
    /** Path of the stop's audio file; may be null. */
    public String mAudio;

    public int getVersionGroupId() {
        return mVersionGroupID;
    }

    public int getTourVersionGroupId() {
        return mTourVersionGroupID;
    }

    public String getName() {
        return mName;
    }

    public Integer getGeofenceMinAltitude() {
        return mMinAltitude;
    }

    public Integer getGeofenceMaxAltitude() {
        return mMaxAltitude;
    }

    public String getBeaconAttributes() {
        return mBeaconAttributes;
    }

    public String getAudio() {
        return mAudio;
    }

    @Override
    public int getUniqueId() {
        // The shared model matches copies of a stop by this value, because fresh copies from the
        // database are distinct objects.
        return mVersionGroupID;
    }

    @Override
    public boolean isTourGeofence() {
        return true;
    }

    @Override
    public boolean isBeacon() {
        return mBeacon;
    }

    @Override
    public String getTitle() {
        return mName;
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
