/*
 * Starts the app's shared services once per process and exposes them through static getters.
 * onCreate stores the instance, builds the database helper, then creates the shared model and
 * media player. Every static getter reads sInstance, so none of them may be called before onCreate
 * has run. The class also registers itself for activity lifecycle callbacks and counts started
 * activities, so other code can ask whether any screen is visible.
 */
package com.alsanix.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.ui.widgets.MYTMediaMixin;

/**
 * The app's start: holds the state that the services share with the screens.
 */
public class MYTApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate; every static getter dereferences it.
     */
    private static MYTApplication sInstance;

    private MYTApplicationModel mApplicationModel;
    private MYTMediaMixin mMediaPlayerMixin;
    /**
     * Activities started minus activities stopped. When one activity opens another, the new one is
     * started before the old one is stopped, so the count stays above zero during the switch.
     */
    private int mStartedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Only builds the helper; the database file is opened on the first getDatabase call.
        MYTDatabaseUtil.init(this);
        mApplicationModel = new MYTApplicationModel();
        mMediaPlayerMixin = new MYTMediaMixin(this);
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getContext() {
        return sInstance;
    }

    public static MYTApplicationModel getApplicationModel() {
        return sInstance.mApplicationModel;
    }

    public static MYTMediaMixin getMediaPlayerMixin() {
        return sInstance.mMediaPlayerMixin;
    }

    public static boolean isDebugging() {
        // FLAG_DEBUGGABLE comes from the manifest's debuggable attribute. It is set on debug
        // builds and gates the geofence log menu item in MYTTourStopActivity.
        return (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True while one of the app's activities is started. */
    public static boolean isAppInForeground() {
        return sInstance.mStartedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
