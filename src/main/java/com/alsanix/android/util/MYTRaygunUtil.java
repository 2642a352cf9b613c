/*
 * Hands any throwable straight to the Raygun client to be sent as an error report.
 */
package com.alsanix.android.util;

import android.support.annotation.NonNull;

import com.mindscapehq.android.raygun4android.RaygunClient;

public class MYTRaygunUtil {

    public static void sendException(@NonNull Throwable throwable) {
        RaygunClient.send(throwable);
    }
}
