package com.alsanix.android.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.jsalibrary.android.tuple.JSATuple;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class MYTGeofenceIntentService extends IntentService {
    protected static final String TAG = MYTGeofenceIntentService.class.getSimpleName();
    private static final String CHANNEL_ID = "GeofenceService";

    // No-arg constructor used by the system
    @SuppressWarnings("unused")
    public MYTGeofenceIntentService() {
        super(TAG);
    }

    /**
     * Handles incoming intents. Handle processing of the Geofences monitored by Android here.
     * Notifications are used to inform the user about important Geofence updates.
     *
     * @param intent sent from Android.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Create our GeofencingEvent and get some properties
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        Location triggeringLocation = geofencingEvent.getTriggeringLocation();
        if (MYTApplication.isDebugging()) {
            Log.i(TAG, "onHandleIntent: " + triggeringLocation);
        }

        // Handle the Error appropriately if we need to
        if (geofencingEvent.hasError()) {
            // Send the error code and a human readable message indicating what went wrong
            int errorCode = geofencingEvent.getErrorCode();
            String errorMessage = MYTGeoFenceUtil.getErrorString(errorCode);
            MYTGeoFenceUtil.MYTGeoFenceException exception = new MYTGeoFenceUtil.MYTGeoFenceException(errorMessage);
            exception.printStackTrace();
            MYTRaygunUtil.sendException(exception);
            // On an error event no geofences are handled; the failure is only reported.
            return;
        }

        // Get the Geofence transition type
        int transitionType = geofencingEvent.getGeofenceTransition();

        // Here we are only going to handle GEOFENCE_TRANSITION_ENTER & GEOFENCE_TRANSITION_EXIT
        if (transitionType != Geofence.GEOFENCE_TRANSITION_ENTER && transitionType != Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Send error (transition we don't care about)
            String message = "Geofence transition error: invalid transition type " + transitionType;
            MYTGeoFenceUtil.MYTGeoFenceException exception = new MYTGeoFenceUtil.MYTGeoFenceException(message);
            exception.printStackTrace();
            MYTRaygunUtil.sendException(exception);
            return;
        }

        // Handle the Transitions
        boolean isEnterEvent = (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER);
        // One event can carry several geofences; each is handled on its own, and a bad request id
        // affects only that geofence.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            if (MYTApplication.isDebugging()) {
                Log.i(TAG, "GeoFence Triggered: [" + transitionType + "] " + geofence);
            }
            try {
                // The request id's prefix tells tour stop geofences from app geofences
                String requestId = geofence.getRequestId();

                // Tour Stop Geofences are handled differently
                if (requestId.startsWith("true")) {

                    // Retrieve the PrimaryId By Trimming
                    Integer tourStopId = Integer.valueOf(requestId.replace("true", ""));

                    // Look up the tour stop in the background and decide there whether the
                    // event should show a notification
                    double altitude = triggeringLocation.getAltitude();
                    // The triggering location is copied now because the lookup finishes
                    // asynchronously after this method returns.
                    LatLng eventLatLng = new LatLng(triggeringLocation.getLatitude(), triggeringLocation.getLongitude());
                    getTourStop(tourStopId, altitude, eventLatLng, isEnterEvent);

                } else if (requestId.startsWith("false")) {

                    // Retrieve the PrimaryId By Trimming
                    Integer appGeofenceId = Integer.valueOf(requestId.replace("false", ""));

                    getAppGeofence(appGeofenceId);
                } else {
                    String message = "Geofence error: invalid request id" + requestId;
                    MYTGeoFenceUtil.MYTGeoFenceException exception = new MYTGeoFenceUtil.MYTGeoFenceException(message);
                    exception.printStackTrace();
                    MYTRaygunUtil.sendException(exception);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
        }
    }

    public static void sendNotification(@NonNull Context context, @NonNull MYTGeoFence geofence,
                                        @NonNull Intent targetIntent) {
        // Create the channel and the content intent
        createNotificationChannel(context);
        // The pending intent request code and the notification id are both getUniqueId. A second
        // notification for the same geofence replaces the first, and FLAG_UPDATE_CURRENT swaps in
        // the new intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                geofence.getUniqueId(), targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // For tour geofences the title names the stop; the text comes from getNotificationText.
        String contentTitle = geofence.isTourGeofence()
                ? String.format(context.getString(R.string.you_have_reached_s), geofence.getTitle())
                : geofence.getTitle();

        // Default Properties for the Notification
        builder.setSmallIcon(R.drawable.ic_notification_geofence)
               .setContentTitle(contentTitle)
               .setContentText(geofence.getNotificationText())
               .setContentIntent(contentIntent)
               .setStyle(new NotificationCompat.BigTextStyle().bigText(geofence.getNotificationText()))
               .setChannelId(CHANNEL_ID);
        // The high-priority heads-up form is used only while the app is in the foreground and on
        // Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MYTApplication.isAppInForeground()) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH).setVibrate(new long[0]); // Empty vibration pattern - trick API to display heads-up notification
        }

        builder.setAutoCancel(true);

        // Send it!
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(geofence.getUniqueId(), builder.build());
    }

    // Channels exist only from API 26, so earlier versions return here. This runs on every
    // notification, and creating a channel whose id already exists leaves its importance
    // unchanged.
    private static void createNotificationChannel(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = context.getString(R.string.geofence_notification_channel_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    // Looks up the app geofence in the background; the notification is sent from onPostExecute.
    private void getAppGeofence(@NonNull Integer geofenceId) {
        new GetGeofenceDetailsTask(geofenceId).execute();
    }

    private void getTourStop(@NonNull Integer tourStopId, double altitude, @NonNull LatLng eventLatLng,
                             boolean entryEvent) {
        new GetTourStopTask(tourStopId, altitude, eventLatLng, entryEvent).execute();
    }

    private static void dispatchGeofenceLogEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent) {
        for (MYTGeofenceLogListener listener : MYTApplication.getApplicationModel().getGeofenceLogListeners()) {
            listener.onGeofenceEvent(geofenceEvent);
        }
    }

    @NonNull
    public static Intent buildTourStopIntent(@NonNull Context context, @NonNull MYTTourStop tourStop) {
        return MYTTourStopActivity.buildIntentForTourStopNotification(context.getApplicationContext(),
                tourStop.getTourVersionGroupId(), tourStop.getVersionGroupId());
    }

    // Runs the validation for a tour stop geofence after the database lookup. It handles exits,
    // altitude limits and the two-box line direction check, and only then notifies and unregisters
    // the fence.
    private static class GetTourStopTask extends MYTLocalJobUtil.GetTourStopDBAsyncTask {
        private final Integer mTourStopId;
        private final double mAltitude;
        @NonNull
        private final LatLng mEventLatLng;
        private boolean mEntryEvent;

        GetTourStopTask(@NonNull Integer primaryId, double altitude, @NonNull LatLng eventLatLng, boolean entryEvent) {
            // The application context is used because the service may be destroyed once
            // onHandleIntent returns, before onPostExecute runs.
            super(MYTApplication.getContext(), primaryId);
            this.mTourStopId = primaryId;
            this.mAltitude = altitude;
            this.mEventLatLng = eventLatLng;
            this.mEntryEvent = entryEvent;
        }

        @Override
        protected void onPostExecute(MYTTourStop tourStop) {
            super.onPostExecute(tourStop);
            if (tourStop == null) {
                // If we can't find the TourStop, then do nothing but log the exception
                String message = "Tour Stop not found in database for id: " + mTourStopId;
                MYTGeoFenceUtil.MYTGeoFenceException exception = new MYTGeoFenceUtil.MYTGeoFenceException(message);
                exception.printStackTrace();
                MYTRaygunUtil.sendException(exception);

            } else if (!mEntryEvent) {
                MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent
                        = MYTGeoFenceEventFragment.GeofenceEvent.createForExitedFence(tourStop.getName(), mEventLatLng, mAltitude, true);
                dispatchGeofenceLogEvent(geofenceEvent);

                // We are watching for the user to leave the geofence so we can restart Geofence
                // monitoring if nothing else needs closely monitored
                MYTApplication.getApplicationModel().removeCloselyMonitoredFence(tourStop);
                if (MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty()) {
                    if (MYTApplication.isDebugging()) {
                        Log.d(TAG, "Stopping FasterLocationService!");
                    }
                    MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
                } else {
                    int size = MYTApplication.getApplicationModel().getCloselyMonitoredFences().size();
                    if (MYTApplication.isDebugging()) {
                        Log.d(TAG, "Not stopping FasterLocationService. Monitoring: " + size);
                    }
                }
            } else {
                // If we have something to validate, perform the validation with the information
                // available. We check the altitude and the geofence line ourselves.
                Integer minAltitude = tourStop.getGeofenceMinAltitude();
                Integer maxAltitude = tourStop.getGeofenceMaxAltitude();
                Double lineAngle = MYTGeoFenceUtil.getGeofenceLineDegrees(tourStop.getBeaconAttributes());

                // Altitude must meet requested level of altitude
                if ((minAltitude == null && maxAltitude == null) || (MYTGeoFenceUtil.wasEventInAltitudeRange(mAltitude, minAltitude, maxAltitude))) {
                    // Altitude was OK, so now we check the Geofence Line Angle. We create
                    // 2 bounds using the GeoFence data and check whether the event lies
                    // inside either of them.
                    if (lineAngle != null) {
                        double lat = tourStop.getGeofenceLatitude();
                        double lon = tourStop.getGeofenceLongitude();
                        JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> bounds = MYTGeoFenceUtil.createBoundsForHorizontalLineFence(lat, lon, tourStop.getGeofenceRadius(), lineAngle);
                        boolean insideA = PolyUtil.containsLocation(mEventLatLng, bounds.getA(), false);
                        boolean insideB = PolyUtil.containsLocation(mEventLatLng, bounds.getB(), false);
                        if (MYTApplication.isDebugging()) {
                            Log.d(TAG, "onPostExecute: Checking Line/Box for " + tourStop.getName());
                        }
                        if (MYTApplication.isDebugging()) {
                            Log.d(TAG, "onPostExecute: Box A: " + insideA + " B: " + insideB);
                        }

                        // We only trigger entry events, so we have to check them. If box B
                        // hasn't been entered, continue monitoring
                        if (!insideB) {
                            if (insideA) {
                                // Add this tourStop to 1 of the containers for line based Geofence Tracking
                                // This will represent the first part of the direction in which the user must take
                                MYTApplication.getApplicationModel().addGeofenceLineEventForBoxA(tourStop.getVersionGroupId());
                                MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);

                                // Report Failed Line
                                MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent
                                        = MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(tourStop.getTitle(), mEventLatLng, mAltitude, true, true);
                                dispatchGeofenceLogEvent(geofenceEvent);

                                MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());

                            } else {
                                MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent
                                        = MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLineOutside(tourStop.getTitle(), mEventLatLng, mAltitude, true);
                                dispatchGeofenceLogEvent(geofenceEvent);

                                // The event happened in an invalid place (not inside one of the boxes)
                                MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);
                                MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
                            }
                            // Returning here skips the notification, the triggered record and the
                            // removal of the fence.
                            return;
                        } else {
                            // Otherwise B is true. We have to check that box A was entered before
                            // so that we can verify the direction taken passes the geofence
                            if (!MYTApplication.getApplicationModel().hasGeofenceLineEventForBoxA(tourStop.getVersionGroupId())) {
                                MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent
                                        = MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(tourStop.getTitle(), mEventLatLng, mAltitude, false, true);
                                dispatchGeofenceLogEvent(geofenceEvent);

                                MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);
                                MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
                                return;
                            }
                        }
                    }

                    // Show the Notification and Count the location as Visited
                    if (MYTApplication.isDebugging()) {
                        Log.d(TAG, "onPostExecute: Showing notification " + tourStop.getName());
                    }
                    // Reaching this point means every enabled check passed. Only when no fence is
                    // left closely monitored is the location service updated.
                    MYTApplication.getApplicationModel().removeCloselyMonitoredFence(tourStop);
                    if (MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty()) {
                        MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
                    }

                    // Record an event for the geofence going off
                    String eventLabelTemplate = "/app/%s/tour/%s/stop/%s/geofence";
                    // Example: app_id "abc", tour 12, stop 34 gives
                    // "/app/abc/tour/12/stop/34/geofence".
                    String eventLabel = String.format(eventLabelTemplate, getContext().getString(R.string.app_id),
                            tourStop.getTourVersionGroupId(), tourStop.getVersionGroupId());
                    MYTGoogleAnalyticsUtil.sendEvent("tour_geofence", "geofence_entered", eventLabel, 0L);

                    // The Intent to use if the User Taps the Notification
                    Intent targetIntent = buildTourStopIntent(getContext(), tourStop);

                    // Create the Notification
                    sendNotification(getContext(), tourStop, targetIntent);

                    // Record the stop as triggered
                    MYTApplication.getApplicationModel().addTriggeredTourStopGeofence(tourStop);

                    // We've shown the notification, so we want to remove this particular Geofence
                    // from the monitoring system. Otherwise this will trigger the notification
                    // repeatedly for the user.
                    List<String> geofences = Collections.singletonList(MYTGeoFenceUtil.createRequestId(tourStop));
                    // The id must be built by createRequestId exactly as at registration, or this
                    // removal matches nothing and the fence keeps firing.
                    MYTGeoFenceUtil.removeGeoFences(geofences);

                    // Log the triggered event and notify the live listeners
                    boolean altitudeEnabled = minAltitude != null || maxAltitude != null;
                    boolean lineAngleEnabled = lineAngle != null;
                    MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent
                            = MYTGeoFenceEventFragment.GeofenceEvent.createForTriggered(tourStop.getTitle(), mEventLatLng, mAltitude, altitudeEnabled, lineAngleEnabled, true);
                    dispatchGeofenceLogEvent(geofenceEvent);

                    for (MYTTourGeofenceListener listener : MYTApplication.getApplicationModel().getGeofenceListeners()) {
                        // Listeners get the id parsed from the request id, not the version group
                        // id.
                        listener.onGeofenceTriggered(tourStop.getTourVersionGroupId(), mTourStopId);
                    }

                } else {
                    MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent
                            = MYTGeoFenceEventFragment.GeofenceEvent.createForFailedAltitude(tourStop.getTitle(),
                                mEventLatLng, mAltitude, minAltitude, maxAltitude, true);
                    dispatchGeofenceLogEvent(geofenceEvent);

                    // The altitude requirements are not met, so the user can't activate this Geofence
                    // The best thing we can do is resume closely monitoring and add it to the list.
                    MYTApplication.getApplicationModel().addCloselyMonitoredFence(tourStop);
                    MYTLocationService.update(getContext(), tourStop.getTourVersionGroupId());
                }
            }
        }
    }

    private static class GetGeofenceDetailsTask extends MYTDatabaseUtil.GetGeofenceAsyncTask {
        private final Integer mGeofenceId;

        GetGeofenceDetailsTask(@NonNull Integer geofenceId) {
            super(geofenceId);
            this.mGeofenceId = geofenceId;
        }

        @Override
        protected void onPostExecute(@Nullable MYTDbGeoFence geoFence) {
            super.onPostExecute(geoFence);
            // A missing record is only logged and reported; no notification is shown.
            if (geoFence == null) {
                String message = "Geofence not found in database for id: " + mGeofenceId;
                Log.e(TAG, message);
                MYTGeoFenceUtil.MYTGeoFenceException exception = new MYTGeoFenceUtil.MYTGeoFenceException(message);
                MYTRaygunUtil.sendException(exception);
            } else {

                // Mark the geofence as having been triggered
                geoFence.setTriggered(true);
                Intent targetIntent = new Intent(getContext(), MYTGeoFenceActivity.class);
                MYTGeoFenceActivity.buildIntent(targetIntent, geoFence);

                // Show the Notification
                sendNotification(getContext(), geoFence, targetIntent);

                // Save the geo fence triggered state
                MYTDatabaseUtil.InsertOrUpdateGeofenceIntentService.startService(geoFence);
            }
        }
    }
}
