/*
 * Gets the platform media scanner to index one file and reports back through an optional listener.
 * Construction opens a MediaScannerConnection, and its callbacks drive the rest. An existing file
 * is announced with a scan-file broadcast and also passed to scanFile with a MIME type from
 * FileUtil. A missing file goes straight to completion with a null path. Completion notifies the
 * listener and disconnects. Static helpers separately delete video, audio or image rows whose data
 * path matches given paths.
 */
package com.simple.apps.recorder.screen.util.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.simple.apps.recorder.screen.util.FileUtil;

import java.io.File;

public class MediaScanUtil implements MediaScannerConnection.MediaScannerConnectionClient {
    private Context context;
    private String filePath;
    private MediaScannerConnection connection;
    private MediaScanListener mediaScanListener;

    public MediaScanUtil(Context context, String filePath) {
        this(context, filePath, null);
    }

    public MediaScanUtil(Context context, String filePath, MediaScanListener mediaScanListener) {
        this.context = context;
        this.filePath = filePath;
        this.mediaScanListener = mediaScanListener;
        // The connection is bound with the application context, and the given context is kept only
        // for sendBroadcast. connect() returns without waiting, and onMediaScannerConnected runs
        // later.
        connection = new MediaScannerConnection(context.getApplicationContext(), this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath)));
                context.sendBroadcast(intent);
                String mimeType = FileUtil.getMimeTypeFromUrl(filePath);
                connection.scanFile(filePath, mimeType);
            } else {
                // Called directly so that a missing file still reaches the listener, with a null
                // path, and still disconnects.
                onScanCompleted(null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        try {
            if (mediaScanListener != null) {
                mediaScanListener.onScanCompleted(path);
                mediaScanListener = null;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    public interface MediaScanListener {
        void onScanCompleted(String path);
    }

    /**
     * Issues one delete per path against the external video table, matching the DATA column
     * exactly; an empty array deletes nothing.
     */
    public static void deleteVideoScan(Context ctx, String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            ctx.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    , MediaStore.Video.Media.DATA + "=?"
                    , new String[]{paths[i]});
        }
    }

    public static void deleteAudioScan(Context ctx, String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            ctx.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    , MediaStore.Audio.Media.DATA + "=?"
                    , new String[]{paths[i]});
        }
    }

    public static void deleteImageScan(Context ctx, String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            ctx.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    , MediaStore.Images.Media.DATA + "=?"
                    , new String[]{paths[i]});
        }
    }
}
