package com.simple.apps.recorder.screen.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Roots of the mounted storage volumes, each without a trailing "/".
 */
public class StorageUtil {

    /**
     * The primary volume's root.
     */
    public static String getExternalStorageDirectory(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Every mounted volume's root, the primary first; never null.
     */
    public static String[] getStorageDirectories(Context context) {
        ArrayList<String> roots = new ArrayList<>();
        roots.add(getExternalStorageDirectory(context));
        for (File root : getVolumeRoots(context)) {
            // The primary volume also shows up among the app folders. The check keeps it once, in
            // first place.
            if (!roots.contains(root.getAbsolutePath())) roots.add(root.getAbsolutePath());
        }
        return roots.toArray(new String[0]);
    }

    /**
     * The root of the first mounted volume that is removable (or not), or null.
     */
    public static String getExternalStoragePath(Context context, boolean removable) {
        for (File root : getVolumeRoots(context)) {
            if (Environment.isExternalStorageRemovable(root) == removable) return root.getAbsolutePath();
        }
        return null;
    }

    /**
     * The app's files folder on each mounted volume lies at "<root>/Android/data/<package>/files".
     */
    private static ArrayList<File> getVolumeRoots(Context context) {
        ArrayList<File> roots = new ArrayList<>();
        for (File filesDir : context.getExternalFilesDirs(null)) {
            // Entries are null for volumes that are not available. Those and unmounted ones are
            // skipped.
            if (filesDir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(filesDir))) continue;
            String path = filesDir.getAbsolutePath();
            // For example, "/storage/ABCD-1234/Android/data/pkg/files" gives "/storage/ABCD-1234".
            // Without the marker, the files folder itself is kept.
            int end = path.indexOf("/Android/data/");
            roots.add(end > 0 ? new File(path.substring(0, end)) : filesDir);
        }
        return roots;
    }
}
