package com.alsanix.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.jsalibrary.android.tuple.JSATuple;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Foreground service that listens to location updates while a tour is running.
 * While geofences are being closely monitored, it switches to high frequency updates so it can
 * precisely check whether the device has travelled through a geofence trigger or not.
 */
public class MYTLocationService extends Service
{
	/**
	 * Log tag used only when MYTApplication.isDebugging() is true.
	 */
	private static final String TAG = "MYTLocationService";

	private static final String EXTRA_TOUR_ID = "EXTRA_TOUR_ID";
	private static final String EXTRA_TOUR_NAME = "EXTRA_TOUR_NAME";
	private static final String CHANNEL_ID = "LocationService";

	private FusedLocationProviderClient mFusedLocationClient;
	private LocationRequest mLocationRequest;
	private LocationRequest mFasterLocationRequest;
	private LocationCallback mLocationCallback;
	private LocationCallback mFasterLocationCallback;

	private String mTourName;

	/**
	 * Starts the service, or refreshes it if it is already running, with the tour's name for the
	 * notification title. Each call re-runs onStartCommand.
	 */
	public static void start(@NonNull final Context context, int tourId, @NonNull String tourName)
	{
		Intent i = new Intent(context, MYTLocationService.class);
		i.putExtra(EXTRA_TOUR_ID, tourId);
		i.putExtra(EXTRA_TOUR_NAME, tourName);
		context.startService(i);
	}

	/**
	 * Sends no tour name, so onStartCommand keeps the name from the last start. It re-runs
	 * startLocationListener, which switches between the normal and faster requests.
	 */
	public static void update(@NonNull final Context context, int tourId)
	{
		Intent i = new Intent(context, MYTLocationService.class);
		i.putExtra(EXTRA_TOUR_ID, tourId);
		context.startService(i);
	}

	public static void stop(@NonNull final Context context)
	{
		context.stopService(new Intent(context, MYTLocationService.class));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod(TAG);

		// Requests and callbacks are built once per service instance. onStartCommand may run many
		// times and only re-registers them.
		createLocationRequest();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int tourId = intent.getIntExtra(EXTRA_TOUR_ID, -1);
		String tourName = intent.getStringExtra(EXTRA_TOUR_NAME);

		// An update() call carries no name, so the earlier title is kept. It is cleared again in
		// onDestroy.
		if (!TextUtils.isEmpty(tourName)) mTourName = tourName;

		showNotification(tourId, mTourName);
		startLocationListener();

		return Service.START_NOT_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod(TAG);

		stopLocationListener();
		mTourName = null;
	}

	private void showNotification(int tourId, @NonNull String tourName)
	{
		Intent intent = MYTTourStopActivity.buildIntentForServiceNotification(getApplicationContext(), tourId);

		createNotificationChannel();
		// The tourId request code keeps a separate PendingIntent per tour. FLAG_UPDATE_CURRENT
		// replaces the extras of an existing one with the same code.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), tourId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		String title = String.format(getString(R.string.location_service_title_s), tourName);
		String message = getString(R.string.location_service_subtitle);

		builder.setSmallIcon(R.drawable.ic_action_geofence_white)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setChannelId(CHANNEL_ID);

		// Must be non-zero. It differs from the -4 used by MYTMediaPlayerService, so the two
		// foreground notifications do not replace each other. Repeated calls replace this
		// notification in place.
		startForeground(-3, builder.build());
	}

	private void createNotificationChannel()
	{
		// Channels exist only from Android O. Below that, setChannelId is ignored. Creating an
		// existing channel again does not change its importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.location_notification_channel_name);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Start listening for location updates (if we can) and determine what speed we should use, based on whether
	 * any geofences are currently being closely monitored. If so, we'll check for updates faster.
	 */
	private void startLocationListener()
	{
		// Without fine location permission, nothing is registered and log listeners are not told.
		// The foreground notification is still shown.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			boolean fasterUpdates = !MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty();

			// Flip the listener as required
			if (fasterUpdates)
			{
				// Only one of the two callbacks stays registered. The other is removed first so a
				// switch never leaves both running.
				mFusedLocationClient.removeLocationUpdates(mLocationCallback);
				// A null looper delivers results on the calling thread's looper, here the main
				// thread.
				mFusedLocationClient.requestLocationUpdates(mFasterLocationRequest, mFasterLocationCallback, null);
			}
			else
			{
				mFusedLocationClient.removeLocationUpdates(mFasterLocationCallback);
				mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
			}

			// Update the geofence log dialog, if it's visible (user is watching behaviour).
			List<MYTGeofenceLogListener> listeners = MYTApplication.getApplicationModel().getGeofenceLogListeners();
			// Passes true while the 500 ms request is active.
			for (MYTGeofenceLogListener listener : listeners) listener.onLocationListenerUpdated(fasterUpdates);
		}
	}

	private void stopLocationListener()
	{
		if (mFusedLocationClient != null) mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		if (mFusedLocationClient != null) mFusedLocationClient.removeLocationUpdates(mFasterLocationCallback);

		// true also removes the notification shown by showNotification.
		stopForeground(true);
	}

	protected void createLocationRequest()
	{
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		// Create normal list of listeners for when we don't need faster intervals
		mLocationRequest = new LocationRequest();

		// Could potentially be more than default (check every five seconds, but getting an update generally every 10 seconds
		// to save battery).
		mLocationRequest.setInterval(10000L);
		// With 10000 ms wanted and 5000 ms fastest, fixes usually arrive about every 10 s. They
		// come no more often than every 5 s, even when other apps request faster ones.
		mLocationRequest.setFastestInterval(5000L);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Normal-speed results are not examined. Fence checks run only in mFasterLocationCallback.
		mLocationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult locationResult)
			{
			}
		};

		// Create a separate list of listeners for when we need a faster check
		mFasterLocationRequest = new LocationRequest();

		// 500 ms for both intervals gives about two fixes per second while fences are closely
		// monitored.
		mFasterLocationRequest.setInterval(500L);
		mFasterLocationRequest.setFastestInterval(500L);
		mFasterLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		mFasterLocationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult locationResult)
			{
				// Only the newest fix in a batch is checked. Earlier fixes in the same result are
				// skipped.
				final Location lastLocation = locationResult.getLastLocation();
				final double altitude = lastLocation.getAltitude();
				final LatLng location = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

				final List<MYTTourStop> fences = MYTApplication.getApplicationModel().getCloselyMonitoredFences();
				for (MYTTourStop fence : fences) checkIfFenceTriggered(MYTLocationService.this, fence, altitude, location);
			}
		};
	}

	/**
	 * Check if a single geofence was tripped, terminate it if so.
	 *
	 * @param context  Context
	 * @param fence    Fence to check against
	 * @param altitude Altitude recorded
	 * @param location Location recorded
	 */
	private void checkIfFenceTriggered(@NonNull final Context context, @NonNull final MYTTourStop fence, double altitude, @NonNull final LatLng location)
	{
		// The checks run in order: altitude, then line, then trigger. Each failed check logs an
		// event and returns, leaving the fence closely monitored.
		final Integer geofenceMinAltitude = fence.getGeofenceMinAltitude();
		final Integer geofenceMaxAltitude = fence.getGeofenceMaxAltitude();
		final String beaconAttributes = fence.getBeaconAttributes();
		final Double geofenceLineDegrees = MYTGeoFenceUtil.getGeofenceLineDegrees(beaconAttributes);

		// Check if we've gone through altitude restrictions or not
		if (geofenceMinAltitude != null || geofenceMaxAltitude != null)
		{
			// Either bound may be null, and only the bounds that are set are passed on.
			boolean eventInRange = MYTGeoFenceUtil.wasEventInAltitudeRange(altitude, geofenceMinAltitude, geofenceMaxAltitude);
			if (!eventInRange)
			{
				MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent = MYTGeoFenceEventFragment.GeofenceEvent.createForFailedAltitude(fence.getTitle(), location, altitude, geofenceMinAltitude, geofenceMaxAltitude, false);
				dispatchGeofenceLogEvent(geofenceEvent);
				return;
			}
		}

		// Check if we've gone through line restrictions or not
		if (geofenceLineDegrees != null)
		{
			// Get our two boxes for checking
			final double centerLat = fence.getGeofenceLatitude();
			final double centerLong = fence.getGeofenceLongitude();
			final Integer radius = fence.getGeofenceRadius();
			// A gets the first and B the second of the two polygons. A crossing counts only as a
			// move from box A into box B.
			JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> bounds = MYTGeoFenceUtil.createBoundsForHorizontalLineFence(centerLat, centerLong, radius, geofenceLineDegrees);
			boolean insideA = PolyUtil.containsLocation(location, bounds.getA(), /* geodesic:*/ false);
			boolean insideB = PolyUtil.containsLocation(location, bounds.getB(), /* geodesic:*/ false);

			if (MYTApplication.isDebugging()) Log.d(TAG, "onPostExecute: Checking Line/Box for " + fence.getTitle());
			if (MYTApplication.isDebugging()) Log.d(TAG, "onPostExecute: Box A: " + insideA + " B: " + insideB);

			// We only fire from within box B, and only after having been in box A
			if (!insideB)
			{
				// If we're in box A, remember it so a later hit in box B can fire
				if (insideA)
				{
					// Entry into A is stored per fence unique id. It stays stored when the device
					// later leaves both boxes.
					MYTApplication.getApplicationModel().addGeofenceLineEventForBoxA(fence.getUniqueId());

					MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent = MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(fence.getTitle(), location, altitude, true, false);
					dispatchGeofenceLogEvent(geofenceEvent);
					return;
				}
				// We're outside of both boxes, so don't fire
				else
				{
					MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent = MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLineOutside(fence.getTitle(), location, altitude, false);
					dispatchGeofenceLogEvent(geofenceEvent);
					return;
				}
			}
			// We're inside box B, so allow this but make sure we've hit A first
			else
			{
				boolean hasGeofenceLineEventForBoxA = MYTApplication.getApplicationModel().hasGeofenceLineEventForBoxA(fence.getUniqueId());

				// We haven't been through A, ignore this event
				if (!hasGeofenceLineEventForBoxA)
				{
					// Log it in developer notifications area
					MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent = MYTGeoFenceEventFragment.GeofenceEvent.createForFailedLine(fence.getTitle(), location, altitude, false, false);
					dispatchGeofenceLogEvent(geofenceEvent);
					return;
				}
			}
		}

		if (MYTApplication.isDebugging()) Log.d(TAG, "onPostExecute: Showing notification " + fence.getTitle());

		// Otherwise, show it
		MYTApplication.getApplicationModel().removeCloselyMonitoredFence(fence);

		// Check if we should downgrade the location service now
		boolean shouldStopFasterListener = MYTApplication.getApplicationModel().getCloselyMonitoredFences().isEmpty();
		if (shouldStopFasterListener)
		{
			// Downgrade service
			if (MYTApplication.isDebugging()) Log.d(TAG, "Stopping FasterLocationService!");
			// The switch back to the normal request happens when onStartCommand runs later, not
			// inside this call. The tourVersionGroupId becomes the notification's tourId.
			MYTLocationService.update(context, fence.getTourVersionGroupId());
		}

		// Signal for GA analytics
		// For example, tourVersionGroupId 12 and versionGroupId 34 give
		// "/app/<app_id>/tour/12/stop/34/geofence".
		String eventLabel = String.format("/app/%s/tour/%s/stop/%s/geofence", context.getString(R.string.app_id), fence.getTourVersionGroupId(), fence.getVersionGroupId());
		MYTGoogleAnalyticsUtil.sendEvent("tour_geofence", "geofence_entered", eventLabel, 0L);

		Intent intent = MYTGeofenceIntentService.buildTourStopIntent(context, fence);
		MYTGeofenceIntentService.sendNotification(context, fence, intent);
		MYTApplication.getApplicationModel().addTriggeredTourStopGeofence(fence);

		// Terminate geofence since it just fired
		String requestId = MYTGeoFenceUtil.createRequestId(fence);
		List<String> singleFence = Collections.singletonList(requestId);
		// Removes the registered geofence for this stop so it does not fire again.
		MYTGeoFenceUtil.removeGeoFences(singleFence);

		// Just got a hit, so log it in developer notifications area
		boolean hasAltitudeRestrictions = geofenceMinAltitude != null || geofenceMaxAltitude != null;
		boolean hasLineRestrictions = geofenceLineDegrees != null;
		MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent = MYTGeoFenceEventFragment.GeofenceEvent.createForTriggered(fence.getTitle(), location, altitude, hasAltitudeRestrictions, hasLineRestrictions, false);
		dispatchGeofenceLogEvent(geofenceEvent);

		for (MYTTourGeofenceListener listener : MYTApplication.getApplicationModel().getGeofenceListeners())
		{
			listener.onGeofenceTriggered(fence.getTourVersionGroupId(), fence.getVersionGroupId());
		}
	}

	/**
	 * Add the specified geofence event to the developer log.
	 *
	 * @param event Geofence event
	 */
	private void dispatchGeofenceLogEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent event)
	{
		// With no log listeners registered, events are dropped.
		List<MYTGeofenceLogListener> listeners = MYTApplication.getApplicationModel().getGeofenceLogListeners();
		for (MYTGeofenceLogListener listener : listeners) listener.onGeofenceEvent(event);
	}
}
