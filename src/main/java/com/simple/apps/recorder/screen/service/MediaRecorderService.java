/*
 * Goes to the foreground with a media-projection notification and turns the consent result into a
 * MediaProjection. It then prepares a MediaRecorder on a new time-named file and mirrors the
 * screen onto the recorder's surface through a virtual display. Three things stop the service:
 * stopService, the projection ending, and a recorder error. Each of them leads to onDestroy, which
 * releases the recorder, the display and the projection in that order and then scans the file.
 */
package com.simple.apps.recorder.screen.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.activity.MainActivity;
import com.simple.apps.recorder.screen.util.ApiHelper;
import com.simple.apps.recorder.screen.util.CommonUtil;
import com.simple.apps.recorder.screen.util.DisplayUtil;
import com.simple.apps.recorder.screen.util.MediaRecorderUtil;
import com.simple.apps.recorder.screen.util.media.MediaScanUtil;

import java.io.File;

/**
 * Records the screen into a new file of the recordings folder while it runs in the foreground.
 * It is started with the result of the system's screen-capture consent; stopping it ends the
 * recording and hands the file to the media scanner.
 */
public class MediaRecorderService extends Service {

    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_RESULT_DATA = "resultData";

    private static final String CHANNEL_ID = "recorder";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Read by MainActivity without binding. It is true from a successful start until onDestroy.
     */
    public static volatile boolean isRecording = false;

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    private String filePath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while recording is ignored. mediaRecorder is non-null only between a
        // start and onDestroy.
        if (mediaRecorder != null || intent == null) return START_NOT_STICKY;

        // The projection may only be taken once the service is in the foreground.
        startForeground();

        // A missing code defaults to RESULT_CANCELED. For anything other than RESULT_OK,
        // getMediaProjection returns null and the service stops below.
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaProjection = manager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // When the user or the system ends the capture, stopping the service runs the same cleanup
        // as a stop from the screen.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopSelf();
            }
        }, new Handler(Looper.getMainLooper()));

        isRecording = true;
        // The folder follows the "secret" and "path" settings. The file name is the current time,
        // with a counter suffix if that name is taken.
        filePath = CommonUtil.getFilePath(CommonUtil.getDirectoryPath(this,
                getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE)));
        mediaRecorder = MediaRecorderUtil.getMediaRecorder(this, filePath, new MediaRecorderUtil.OnErrorListener() {
            @Override
            public void onError(MediaRecorder recorder, int what, int extra) {
                stopSelf();
            }
        });

        try {
            // The same even size that the recorder was given.
            Point size = DisplayUtil.getScreenSize(this);
            // Subtracting the remainder rounds an odd size down, e.g. a width of 1081 becomes
            // 1080.
            virtualDisplay = mediaProjection.createVirtualDisplay(getString(R.string.app_name),
                    size.x - size.x % 2, size.y - size.y % 2, getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            // MediaRecorderUtil hands back a recorder that could not be prepared (e.g. no microphone).
            e.printStackTrace();
            stopSelf();
        }
        // The service is not restarted after its process is killed, since a restart would bring no
        // consent data.
        return START_NOT_STICKY;
    }

    /**
     * On Android O and up, where a notification needs a channel, it creates a low-importance
     * channel first. It then posts an ongoing notification that opens MainActivity. From Android Q
     * on, the start names the media-projection type.
     */
    private void startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(ApiHelper.createNotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_recording))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiHelper.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        isRecording = false;
        if (mediaRecorder != null) {
            try {
                // stop throws when no frames were written, e.g. when the service stops right after
                // it starts.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Nothing was recorded, so the file is not a valid video.
                e.printStackTrace();
                new File(filePath).delete();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            // The field is cleared before stop because stop fires the registered onStop callback,
            // which calls stopSelf again during this teardown.
            MediaProjection projection = mediaProjection;
            mediaProjection = null;
            projection.stop();
        }
        // filePath stays null when the start returned before choosing a file, e.g. when no
        // projection was granted.
        if (filePath != null) {
            new MediaScanUtil(this, filePath);
        }
        super.onDestroy();
    }
}
