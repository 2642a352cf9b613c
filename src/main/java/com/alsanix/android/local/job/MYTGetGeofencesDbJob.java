/*
 * Reads the app geofences that are still waiting to trigger, on the calling thread.
 */
package com.alsanix.android.local.job;


import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;

import java.util.List;

public class MYTGetGeofencesDbJob {

    /** The app geofences in the database that have not triggered yet. */
    public static List<MYTDbGeoFence> execute() {
        // triggered is stored as 0 or 1, so the string "0" matches exactly the untriggered rows;
        // they come back sorted by id.
        return MYTDatabaseUtil.queryGeofences("triggered = ?", new String[]{"0"});
    }
}
