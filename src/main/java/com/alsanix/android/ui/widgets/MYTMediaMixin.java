/*
 * Keeps one MediaPlayer for tour stop audio across the whole app. play swaps in a fresh player for
 * the chosen stop and starts the media service. A broadcast with the pause action, received for
 * the life of the process, pauses playback and stops that service.
 */
package com.alsanix.android.ui.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.service.MYTMediaPlayerService;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;

/** Plays a tour stop's audio with MYTMediaPlayerService's notification, whose Pause action pauses it. */
public class MYTMediaMixin {
    private static final String ACTION_PAUSE = "com.alsanix.android.app1584.pause";

    private final Context mContext;
    @Nullable
    private MediaPlayer mMediaPlayer;
    @Nullable
    private MYTTourStop mTourStopPlaying;

    public MYTMediaMixin(@NonNull Context context) {
        // Uses the application context, so the receiver registered below outlives any single
        // screen.
        mContext = context.getApplicationContext();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pause();
            }
        }, new IntentFilter(ACTION_PAUSE));
    }

    public void play(@NonNull Context context, @NonNull MYTTourStop tourStop) {
        if (mMediaPlayer != null) {
            // Releasing the old player first means only one stop plays at a time.
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(tourStop.getAudio());
            // prepare is synchronous: it blocks until the file is ready and throws IOException for
            // an unreadable path.
            mMediaPlayer.prepare();
        } catch (IOException e) {
            // On failure the error is reported, and the method returns before starting playback,
            // recording the stop or starting the service.
            MYTRaygunUtil.sendException(e);
            return;
        }
        mMediaPlayer.start();
        mTourStopPlaying = tourStop;
        MYTMediaPlayerService.start(context);
    }

    private void pause() {
        // Pauses only a player that is playing; the service is stopped either way.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        MYTMediaPlayerService.stop(mContext);
    }

    @Nullable
    public MYTTourStop getTourStopPlaying() {
        return mTourStopPlaying;
    }
}
