// Stand-in for Raygun crash reporting (raygun4android is not served): logs each report.
package com.mindscapehq.android.raygun4android;

import android.util.Log;

public class RaygunClient {
    public static void send(Throwable throwable) {
        Log.e("RaygunClient", "Crash report: " + throwable, throwable);
    }
}
