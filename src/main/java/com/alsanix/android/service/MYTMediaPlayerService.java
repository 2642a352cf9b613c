/*
 * Keeps audio playback in the foreground by posting a notification for the tour stop that is
 * currently playing, read from the application's media mixin each time the service is started. The
 * notification opens that stop's screen when tapped and has a pause action that broadcasts an
 * intent limited to this app's package. Callers use start() and stop(); onDestroy takes the
 * notification down.
 */
package com.alsanix.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.widgets.MYTMediaMixin;

/**
 * Starts a notification with PAUSE button that allows the user to pause playing audio.
 */
public class MYTMediaPlayerService extends Service
{
	private static final String CHANNEL_ID = "MediaPlayerService";

	/**
	 * Each call reaches onStartCommand again, which rebuilds the notification for whatever stop is
	 * playing at that moment.
	 */
	public static void start(@NonNull final Context context)
	{
		Intent i = new Intent(context, MYTMediaPlayerService.class);
		context.startService(i);
	}

	public static void stop(@NonNull final Context context)
	{
		context.stopService(new Intent(context, MYTMediaPlayerService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The mixin must report a playing stop here, since createNotification reads its fields
		// without a null check.
		MYTMediaMixin mediaPlayerMixin = MYTApplication.getMediaPlayerMixin();
		createNotification(mediaPlayerMixin.getTourStopPlaying());

		// If the process is killed, the system does not recreate the service, so playback needs a
		// fresh start() call.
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
		// Passing true also removes the notification, not just the foreground state.
		stopForeground(true);
	}

	private void createNotification(@NonNull MYTTourStop tourStop)
	{
		createNotificationChannel();
		Intent intent = MYTTourStopActivity.buildIntentForServiceNotification(getApplicationContext(), tourStop.mVersionGroupID);
		// The version group id is the request code, so each stop gets its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(getApplicationContext(), tourStop.mVersionGroupID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Create Pending Intents.
		final String packageName = getApplicationContext().getPackageName();
		// Setting the package keeps the pause broadcast inside this app.
		Intent pauseIntent = new Intent("com.alsanix.android.app1584.pause").setPackage(packageName);
		PendingIntent pausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), tourStop.mVersionGroupID, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		// Create the notification
		String title = tourStop.getName();
		String message = getString(R.string.player_audio);

		builder.setSmallIcon(R.drawable.ic_action_auto_play_audio)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentPendingIntent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.addAction(R.drawable.ic_audio_pause_new, getString(R.string.pause), pausePendingIntent)
				.setChannelId(CHANNEL_ID);

		// A fixed id means repeated starts replace one notification rather than stacking new ones.
		startForeground(-4, builder.build());
	}

	private void createNotificationChannel()
	{
		// Notification channels exist only from Android O, so older versions skip this and the
		// builder's channel id has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.media_player_notification_channel_name);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
