/*
 * Reports one analytics event, made from a category, action, label and numeric value, to Google
 * Analytics through the application context held by MYTApplication.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

public class MYTGoogleAnalyticsUtil {

    public static void sendEvent(@NonNull String category, @NonNull String action, @NonNull String label, long value) {
        Context context = MYTApplication.getContext();
        // A new tracker is made from the ga_tracking_id string on every call, so nothing is kept
        // from one event to the next.
        GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.ga_tracking_id))
                .send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
    }
}
