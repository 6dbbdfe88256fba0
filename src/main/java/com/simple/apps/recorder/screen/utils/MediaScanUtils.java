/*
 * Asks the Android media scanner to index one file, and removes MediaStore rows by file path.
 * Constructing the object opens a scanner connection. Once it connects, the object broadcasts a
 * scan request and scans the stored path with the stored MIME type. When the scan completes, it
 * disconnects. The static delete helpers do not use the connection.
 */
package com.simple.apps.recorder.screen.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaScanUtils implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mConnection;
    private Context mContext;
    private String mPath;
    private String mMimeType;

    public MediaScanUtils(Context context, String path, String MimeType) {
        this.mContext = context;
        this.mPath = path;
        this.mMimeType = MimeType;

        // Passes the application context to the connection rather than the caller's context.
        this.mConnection = new MediaScannerConnection(this.mContext.getApplicationContext(), this);
        this.mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + this.mPath));
        this.mContext.sendBroadcast(intent);
        this.mConnection.scanFile(this.mPath, this.mMimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        this.mConnection.disconnect();
        // Clears the context after disconnecting, so this instance cannot send another broadcast.
        this.mContext = null;
    }

    public static void deleteVideoScan(Context context,String[] filePath) {
        // Runs one delete per path, matched exactly against the DATA column, so a path with no row
        // deletes nothing.
        for (int i = 0; i < filePath.length; i++) {
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath[i]});
        }
    }

    public static void deleteAudioScan(Context context,String[] filePath) {
        for (int i = 0; i < filePath.length; i++) {
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{filePath[i]});
        }
    }

    public static void deleteImageScan(Context context,String[] filePath) {
        for (int i = 0; i < filePath.length; i++) {
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{filePath[i]});
        }
    }
}
