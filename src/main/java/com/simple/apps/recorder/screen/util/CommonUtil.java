/*
 * Static helpers for the rest of the app: fetching a page as text, reading the app's version,
 * opening market pages, choosing the recordings folder and a new file in it, sharing files through
 * the chooser, and checking the API level. The recorder service uses the folder and file methods
 * together: getDirectoryPath picks the folder from the preferences, and getFilePath creates that
 * folder and returns a free name in it. The sharing helpers turn plain paths into content Uris
 * under the app's FileProvider authority so that other apps can read them.
 */
package com.simple.apps.recorder.screen.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import com.simple.apps.recorder.screen.util.media.MediaStoreItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

    private static final String PROVIDER_AUTHORITY = "com.simple.apps.recorder.screen.provider";

    /**
     * The body of the page at url, as text.
     */
    public static String downloadUrl(String url) throws IOException {
        // Both timeouts are 10 seconds, so a server that does not answer fails with an exception
        // instead of hanging. HTTP error statuses also surface as an IOException from
        // getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are joined before decoding, so a multi-byte UTF-8 character split across
            // two reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // 0 stands for a version that could not be read.
            return 0;
        }
    }

    /**
     * Opens the market page of the package, in the web store when no market app is there.
     */
    public static void goMarket(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * The recordings folder: with "secret" (the default) the app's own external files folder,
     * otherwise the chosen "path" or the public folder.
     */
    public static String getDirectoryPath(Context context, SharedPreferences preferences) {
        if (preferences.getBoolean("secret", true)) {
            return context.getExternalFilesDir(null).getAbsolutePath();
        }
        return preferences.getString("path", getExternalStorageDirectoryPath());
    }

    /**
     * The public folder for videos; MediaStore takes videos only under DCIM, Movies or Pictures.
     */
    public static String getExternalStorageDirectoryPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }

    public static String getFilePath(String directory) {
        return getFilePath(directory, "mp4");
    }

    /**
     * A new file in the folder named after the current time, which also orders the recordings.
     */
    public static String getFilePath(String directory, String extension) {
        File dir = new File(directory);
        // Creates any missing parent folders and does nothing harmful when the folder already
        // exists.
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        File file = new File(dir, name + "." + extension);
        // If NAME.mp4 exists, NAME_1.mp4 is tried, then NAME_2.mp4, until a name is free, e.g. for
        // two recordings in the same millisecond.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + "." + extension);
        }
        return file.getAbsolutePath();
    }

    public static void sendUris(Activity activity, String mimeType, ArrayList<MediaStoreItem> items) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaStoreItem item : items) {
            // Items that already have a content Uri are shared as they are. The others get a
            // FileProvider Uri for their file.
            uris.add(item.getUri() != null ? item.getUri() : FileProvider.getUriForFile(activity, PROVIDER_AUTHORITY, new File(item.getFilePath())));
        }
        sendStreams(activity, mimeType, uris);
    }

    public static void sendMediaFile(Activity activity, String mimeType, String[] paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(FileProvider.getUriForFile(activity, PROVIDER_AUTHORITY, new File(path)));
        }
        sendStreams(activity, mimeType, uris);
    }

    private static void sendStreams(Activity activity, String mimeType, ArrayList<Uri> uris) {
        // An empty selection opens no chooser.
        if (uris.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the receiving app read the content Uris for the duration of its task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void sendMessage(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The volume id of a tree Uri, e.g. "ABCD-1234" for the tree "ABCD-1234:DCIM".
     */
    public static String getSDCARD_UUID(Context context, Uri treeUri) {
        // A tree document id has the form volume:path, and the part before the first colon is
        // kept. An id without a colon comes back whole.
        return DocumentsContract.getTreeDocumentId(treeUri).split(":")[0];
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLolliPop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
