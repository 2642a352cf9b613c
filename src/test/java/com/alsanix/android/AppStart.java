/*
 * Runs the app's start path without a device. It starts the location service for one tour and
 * prints the title and text of the foreground notification the service posts. It then opens the
 * tour stop screen from that notification's intent and prints every visible text on it. The tour
 * id and name come from the system properties tour.id and tour.name, with 1 and City Walk when
 * they are unset.
 */
package com.alsanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.service.MYTLocationService;
import com.alsanix.android.ui.MYTTourStopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start under Robolectric, its host here; kept out of the test suite by its name. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MYTLocationService.start(app, Integer.getInteger("tour.id", 1), System.getProperty("tour.name", "City Walk"));
        // Under Robolectric, start only queues the intent, so the service is built from that
        // queued intent and taken through onCreate and one onStartCommand.
        MYTLocationService service = Robolectric.buildService(MYTLocationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("Notification text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("Screen:");
        print(Robolectric.buildActivity(MYTTourStopActivity.class, shadowOf(notification.contentIntent).getSavedIntent())
                .setup().get().getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints one indented line for each shown TextView; hidden
     * text views and other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
