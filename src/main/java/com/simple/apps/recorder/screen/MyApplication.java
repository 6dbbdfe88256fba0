/*
 * Starts the shared image loader once for the whole process with default settings, and keeps a
 * running count of the app's activities that are between their start and stop callbacks by
 * registering itself as the lifecycle listener. isForeground reads that count, so it is true while
 * any activity of the app is visible.
 */
package com.simple.apps.recorder.screen;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader of the grids and counts the started activities, so that the ads can
 * tell whether the app is in front.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Raised in onActivityStarted and lowered in onActivityStopped. When one activity replaces
     * another, the platform starts the new one before it stops the old one, so the count does not
     * drop to zero in between.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any grid calls ImageLoader.getInstance().displayImage, which both
        // adapters do.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        registerActivityLifecycleCallbacks(this);
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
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
