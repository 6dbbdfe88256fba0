/*
 * Wraps platform calls that exist only on newer API levels: permission checks from M, notification
 * channels from O and typed foreground starts from Q. Each method forwards straight to the
 * framework call. None of them reads Build.VERSION.SDK_INT, so the caller must check the version
 * before calling.
 */
package com.simple.apps.recorder.screen.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.os.Build;

import com.simple.apps.recorder.screen.activity.PermissionActivity;
import com.simple.apps.recorder.screen.activity.PreferencesActivity;
import com.simple.apps.recorder.screen.service.MediaRecorderService;

/**
 * Holds only static methods and no state.
 */
public final class ApiHelper {

    @TargetApi(Build.VERSION_CODES.M)
    public static int checkPermission(final PreferencesActivity activity, String perm) {
        return activity.checkSelfPermission(perm);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static int checkPermission(final PermissionActivity activity, String perm) {
        return activity.checkSelfPermission(perm);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static void startForeground(MediaRecorderService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

}
