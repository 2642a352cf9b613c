/*
 * Wraps the app's single SQLite database behind static helpers that turn rows into MYTDbGeoFence
 * and MYTTourStop objects and write geofences back. init must run first, because every query goes
 * through the helper it creates; the application calls it in onCreate. The query methods take a
 * WHERE clause with ? placeholders plus its arguments. They return every match sorted by primary
 * key, or an empty list when nothing matches. The nested AsyncTask and IntentService move a single
 * read or write off the main thread; the service receives its geofence as a serialized copy inside
 * the intent.
 */
package com.alsanix.android.eo.database;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: app geofences and tour stops. Rows are read by column position, in
 * the order the tables are created.
 */
public class MYTDatabaseUtil {
    private static SQLiteOpenHelper sHelper;

    /** Called by the application when it is created. */
    public static void init(@NonNull Context context) {
        // Schema version 1. The tables are built in onCreate the first time the file is opened,
        // not when init runs.
        sHelper = new SQLiteOpenHelper(context, "myt.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // This column order fixes the positions that queryGeofences reads and
                // insertOrUpdateGeofence writes, so reordering a column means changing all three.
                db.execSQL("CREATE TABLE geofence (id INTEGER PRIMARY KEY, title TEXT, notification_text TEXT, "
                        + "latitude REAL, longitude REAL, radius INTEGER, triggered INTEGER NOT NULL DEFAULT 0)");
                // This column order fixes the indices 0 to 11 read in queryTourStops.
                // version_group_id is the key that getTourStop and getUniqueId rely on.
                db.execSQL("CREATE TABLE tour_stop (version_group_id INTEGER PRIMARY KEY, tour_version_group_id INTEGER, "
                        + "name TEXT, notification_text TEXT, latitude REAL, longitude REAL, radius INTEGER, "
                        + "min_altitude INTEGER, max_altitude INTEGER, beacon_attributes TEXT, "
                        + "beacon INTEGER NOT NULL DEFAULT 0, audio TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static SQLiteDatabase getDatabase() {
        // The helper opens the file on the first call and returns the same open database after
        // that, so calling this once per query is cheap.
        return sHelper.getWritableDatabase();
    }

    public static List<MYTDbGeoFence> queryGeofences(@NonNull String selection, @NonNull String[] selectionArgs) {
        List<MYTDbGeoFence> geofences = new ArrayList<>();
        // Null columns selects every column in table order, which matches the indices read below;
        // rows come back sorted by id.
        Cursor c = getDatabase().query("geofence", null, selection, selectionArgs, null, null, "id");
        while (c.moveToNext()) {
            // getInteger keeps a NULL radius as null, where a plain getInt would give 0. triggered
            // is stored as 0 or 1.
            geofences.add(new MYTDbGeoFence(c.getInt(0), c.getString(1), c.getString(2), c.getDouble(3),
                    c.getDouble(4), getInteger(c, 5), c.getInt(6) != 0));
        }
        c.close();
        return geofences;
    }

    public static void insertOrUpdateGeofence(@NonNull MYTDbGeoFence geofence) {
        // INSERT OR REPLACE overwrites the row with the same id or adds a new one. The seven
        // values go in column order, with triggered written as 1 or 0, so the "triggered = ?"
        // query with "0" finds the untriggered rows.
        getDatabase().execSQL("INSERT OR REPLACE INTO geofence VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{
                geofence.getUniqueId(), geofence.getTitle(), geofence.getNotificationText(), geofence.getGeofenceLatitude(),
                geofence.getGeofenceLongitude(), geofence.getGeofenceRadius(), geofence.isTriggered() ? 1 : 0});
    }

    public static List<MYTTourStop> queryTourStops(@NonNull String selection, @NonNull String[] selectionArgs) {
        List<MYTTourStop> tourStops = new ArrayList<>();
        Cursor c = getDatabase().query("tour_stop", null, selection, selectionArgs, null, null, "version_group_id");
        while (c.moveToNext()) {
            MYTTourStop tourStop = new MYTTourStop();
            tourStop.mVersionGroupID = c.getInt(0);
            tourStop.mTourVersionGroupID = c.getInt(1);
            tourStop.mName = c.getString(2);
            tourStop.mNotificationText = c.getString(3);
            tourStop.mLatitude = c.getDouble(4);
            tourStop.mLongitude = c.getDouble(5);
            // The radius and both altitude bounds use getInteger so that an unset value stays
            // null; wasEventInAltitudeRange treats a null bound as open.
            tourStop.mRadius = getInteger(c, 6);
            tourStop.mMinAltitude = getInteger(c, 7);
            tourStop.mMaxAltitude = getInteger(c, 8);
            tourStop.mBeaconAttributes = c.getString(9);
            // beacon is a 0/1 column; any non-zero value reads as true.
            tourStop.mBeacon = c.getInt(10) != 0;
            tourStop.mAudio = c.getString(11);
            tourStops.add(tourStop);
        }
        c.close();
        return tourStops;
    }

    @Nullable
    public static MYTTourStop getTourStop(int versionGroupId) {
        // version_group_id is the primary key, so the list holds at most one stop. The result is
        // null when the id is absent.
        List<MYTTourStop> tourStops = queryTourStops("version_group_id = ?", new String[]{String.valueOf(versionGroupId)});
        return tourStops.isEmpty() ? null : tourStops.get(0);
    }

    @Nullable
    private static Integer getInteger(@NonNull Cursor cursor, int column) {
        // Tells a NULL column apart from a stored 0.
        return cursor.isNull(column) ? null : cursor.getInt(column);
    }

    /** Loads one app geofence off the main thread. */
    public static class GetGeofenceAsyncTask extends AsyncTask<Void, Void, MYTDbGeoFence> {
        private final Integer mId;

        public GetGeofenceAsyncTask(@NonNull Integer id) {
            mId = id;
        }

        /**
         * Always the application context, never the caller's.
         */
        public Context getContext() {
            return MYTApplication.getContext();
        }

        @Override
        protected MYTDbGeoFence doInBackground(Void... params) {
            // Returns null when no geofence has that id.
            List<MYTDbGeoFence> geofences = queryGeofences("id = ?", new String[]{String.valueOf(mId)});
            return geofences.isEmpty() ? null : geofences.get(0);
        }
    }

    /** Saves an app geofence (insert or replace) off the main thread. */
    public static class InsertOrUpdateGeofenceIntentService extends IntentService {
        private static final String EXTRA_GEOFENCE = "EXTRA_GEOFENCE";

        public InsertOrUpdateGeofenceIntentService() {
            // The name only labels the service's worker thread.
            super(InsertOrUpdateGeofenceIntentService.class.getSimpleName());
        }

        public static void startService(@NonNull MYTDbGeoFence geofence) {
            Context context = MYTApplication.getContext();
            // The geofence travels as a Serializable extra, so the service writes a copy. Changes
            // made to the caller's object afterwards are not saved. IntentService handles these
            // requests one at a time, in the order they were started.
            context.startService(new Intent(context, InsertOrUpdateGeofenceIntentService.class)
                    .putExtra(EXTRA_GEOFENCE, geofence));
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            insertOrUpdateGeofence((MYTDbGeoFence) intent.getSerializableExtra(EXTRA_GEOFENCE));
        }
    }
}
