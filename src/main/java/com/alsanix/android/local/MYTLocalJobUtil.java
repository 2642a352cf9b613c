/*
 * Wraps the tour stop lookup in an AsyncTask so a caller can read one stop by its version group id
 * without blocking the main thread; the context passed in is kept and returned by getContext.
 */
package com.alsanix.android.local;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTourStop;

public class MYTLocalJobUtil {

    /** Loads one tour stop, by its version group id, off the main thread. */
    public static class GetTourStopDBAsyncTask extends AsyncTask<Void, Void, MYTTourStop> {
        private final Context mContext;
        private final Integer mPrimaryId;

        public GetTourStopDBAsyncTask(@NonNull Context context, @NonNull Integer primaryId) {
            mContext = context;
            mPrimaryId = primaryId;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        protected MYTTourStop doInBackground(Void... params) {
            // Null when no stop has that id; the Integer is unboxed for the call.
            return MYTDatabaseUtil.getTourStop(mPrimaryId);
        }
    }
}
