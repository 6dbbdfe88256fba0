/*
 * Exercises the multi-selector of recordings in two sources. Without a stored "secret" preference
 * it lists the mp4 files in the app's external files folder, and with "secret" false it lists the
 * video rows of the media store. The static helpers here also serve the other selector test.
 * prepareDevice stores consent, grants permissions, clears ad state and the FileProvider root
 * cache, and moves the emulated storage root to where a phone keeps it; insertRow and write create
 * media rows and their files. waitFor sleeps in real time as well as advancing the main looper, so
 * work on other threads gets time to finish. Tests then check items through their checkboxes and
 * drive the menus and the confirmation dialogs.
 */
package com.simple.apps.recorder.screen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.util.AdmobUtil;
import com.simple.apps.recorder.screen.util.media.MediaStoreItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MediaMultiSelectorActivityTest {

    private Application app;
    /**
     * The app's external files folder, where the recordings listed in the default source are
     * written.
     */
    private File secretDir;

    @Before
    public void setUp() throws Exception {
        app = prepareDevice();
        secretDir = app.getExternalFilesDir(null);
    }

    /** Consent given, permissions granted, no ads left over, and the storage laid out as on a phone. */
    static Application prepareDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These ad fields are static and would otherwise keep state from an earlier test.
        AdmobUtil.admobView = null;
        AdmobUtil.interstitialAds = null;
        AdmobUtil.isFullAdLoading = false;
        // A phone keeps the app's files folder under the storage root; Robolectric does not.
        String path = app.getExternalFilesDir(null).getAbsolutePath();
        // Cuts the path at "/Android/data/" so the storage root becomes everything before it, for
        // example /x/Android/data/pkg/files gives /x; without that segment indexOf returns -1 and
        // substring throws.
        ShadowEnvironment.setExternalStorageDirectory(new File(path.substring(0, path.indexOf("/Android/data/"))).toPath());
        // FileProvider keeps the roots of the first test's folders in a static cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Reflection reaches the private static map; clearing it makes FileProvider rebuild its
        // roots from this test's storage root.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Writes the default shared preferences file named after the package; commit() writes
        // synchronously, so the value is in place before the activity reads it.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("agree", "Y").commit();
        // The permissions GateTest treats as applying on SDK 35, plus WAKE_LOCK, so the permission
        // gate stays quiet.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.WAKE_LOCK);
        return app;
    }

    /**
     * Creates the parent folders and overwrites the file with the text's bytes in the platform
     * default charset, returning the file for chaining.
     */
    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    /** A video as the media store holds it, with its file where the row says. */
    static File insertRow(String folder, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // The inserted row's DATA column is read back for the file path, and the file is created
        // there with the display name as its content, so the row and its file agree.
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            return write(new File(c.getString(0)), name);
        }
    }

    static int rows() {
        // Counts every video row of the external media store, with no selection.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Polls at most 200 rounds of 50 ms real sleep plus 50 ms of looper time, about 10 s in all;
     * the final assert fails with "timed out" if the condition never held.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Clicks the item's checkbox rather than the cell, since a cell click opens the video;
     * position is a child index, so it reaches only items that are laid out.
     */
    static void check(GridView grid, int position) {
        ((CheckBox) grid.getChildAt(position).findViewById(R.id.check)).performClick();
    }

    static Intent shared(Activity activity) {
        // Shares go through a chooser, and the intent inside EXTRA_INTENT is the one the selector
        // built.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private MediaMultiSelectorActivity launch() throws Exception {
        final MediaMultiSelectorActivity activity = Robolectric.buildActivity(MediaMultiSelectorActivity.class).setup().get();
        // Ready once the folder spinner has an adapter and the grid has laid out one child per
        // adapter item.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.spinner_folder)).getAdapter() != null
                && ((GridView) activity.findViewById(R.id.grid)).getChildCount() == grid(activity).getAdapter().getCount());
        return activity;
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.grid);
    }

    private static String pathAt(Activity activity, int position) {
        return ((MediaStoreItem) grid(activity).getAdapter().getItem(position)).getFilePath();
    }

    static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secretRecordingsAreListedSharedDeletedAndOpened() throws Exception {
        // The names sort so that the last one written is expected first in the grid.
        File oldest = write(new File(secretDir, "20240101_100000000.mp4"), "a");
        File middle = write(new File(secretDir, "20240102_100000000.mp4"), "b");
        File newest = write(new File(secretDir, "20240103_100000000.mp4"), "c");
        final MediaMultiSelectorActivity activity = launch();

        assertEquals(3, grid(activity).getAdapter().getCount());
        assertEquals(newest.getAbsolutePath(), pathAt(activity, 0));
        assertEquals(oldest.getAbsolutePath(), pathAt(activity, 2));
        Spinner spinner = activity.findViewById(R.id.spinner_folder);
        // Spinner entry 0 is the "all" label, followed by folder names.
        assertEquals(activity.getString(R.string.spinner_name_all), spinner.getAdapter().getItem(0));
        assertEquals(secretDir.getName(), spinner.getAdapter().getItem(1));

        check(grid(activity), 0);
        check(grid(activity), 1);
        // Two checked items give SEND_MULTIPLE with FileProvider URIs in grid order.
        shadowOf(activity).clickMenuItem(R.id.menu_file_share);
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("com.simple.apps.recorder.screen.provider", uris.get(0).getAuthority());
        assertEquals(newest.getName(), uris.get(0).getLastPathSegment());
        assertEquals(middle.getName(), uris.get(1).getLastPathSegment());

        shadowOf(activity).clickMenuItem(R.id.menu_discard);
        // Deletion finishes asynchronously, so the grid is polled until one item remains both in
        // the adapter and on screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> grid(activity).getAdapter().getCount() == 1 && grid(activity).getChildCount() == 1);
        assertFalse(newest.exists());
        assertFalse(middle.exists());
        assertTrue(oldest.exists());
        assertEquals(oldest.getAbsolutePath(), pathAt(activity, 0));

        // A cell click opens the video with ACTION_VIEW and type video/mp4.
        grid(activity).performItemClick(grid(activity).getChildAt(0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(oldest.getName(), view.getData().getLastPathSegment());
    }

    @Test
    public void saveCopiesTheCheckedOnesIntoMoviesAndScansThem() throws Exception {
        write(new File(secretDir, "20240101_100000000.mp4"), "first");
        write(new File(secretDir, "20240102_100000000.mp4"), "second");
        write(new File(secretDir, "20240103_100000000.mp4"), "third");
        final MediaMultiSelectorActivity activity = launch();
        final File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        check(grid(activity), 0);
        check(grid(activity), 2);
        // Save copies the checked files into the public Movies folder after confirmation; the wait
        // also needs the first checkbox to be unchecked again.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> movies.list() != null && movies.list().length == 2
                && !((CheckBox) grid(activity).getChildAt(0).findViewById(R.id.check)).isChecked());

        ArrayList<String> saved = new ArrayList<>();
        // Contents identify the copies, since their names are checked only for the .mp4 ending.
        for (File file : movies.listFiles()) {
            assertTrue(file.getName().endsWith(".mp4"));
            saved.add(new String(Files.readAllBytes(file.toPath())));
        }
        assertTrue(saved.contains("first") && saved.contains("third"));
        ArrayList<String> scanned = new ArrayList<>();
        // Each copy must have been announced by a MEDIA_SCANNER_SCAN_FILE broadcast carrying its
        // absolute path.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) scanned.add(intent.getData().getPath());
        }
        for (File file : movies.listFiles()) assertTrue(scanned.contains(file.getAbsolutePath()));
    }

    @Test
    public void acceptReturnsTheCheckedOnesOrJustFinishes() throws Exception {
        write(new File(secretDir, "20240101_100000000.mp4"), "a");
        File newest = write(new File(secretDir, "20240102_100000000.mp4"), "b");
        MediaMultiSelectorActivity activity = launch();
        check(grid(activity), 0);
        // Accept with a selection finishes with RESULT_OK and the checked items under
        // KEY_MULTI_VIDEOS.
        shadowOf(activity).clickMenuItem(R.id.ic_action_accept);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<MediaStoreItem> items = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("KEY_MULTI_VIDEOS");
        assertEquals(1, items.size());
        assertEquals(newest.getAbsolutePath(), items.get(0).getFilePath());

        // A second, fresh activity with no checks: accept then cancels without a result intent.
        MediaMultiSelectorActivity none = launch();
        shadowOf(none).clickMenuItem(R.id.ic_action_accept);
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
        assertNull(shadowOf(none).getResultIntent());
    }

    @Test
    public void withSecretOffTheMediaStoreRecordingsAreListedByFolderAndDeleted() throws Exception {
        // "secret" set to false switches the source to the media store.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("secret", false).commit();
        File first = insertRow("Movies/Screen/", "first.mp4");
        File second = insertRow("Movies/Clips/", "second.mp4");
        File third = insertRow("Movies/Screen/", "third.mp4");
        final MediaMultiSelectorActivity activity = launch();

        assertEquals(3, grid(activity).getAdapter().getCount());
        // Newest row first: third at the top, first at the bottom.
        assertEquals(third.getAbsolutePath(), pathAt(activity, 0));
        assertEquals(first.getAbsolutePath(), pathAt(activity, 2));
        Spinner spinner = activity.findViewById(R.id.spinner_folder);
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Clips", spinner.getAdapter().getItem(1));
        assertEquals("Screen", spinner.getAdapter().getItem(2));

        check(grid(activity), 0);
        check(grid(activity), 1);
        shadowOf(activity).clickMenuItem(R.id.menu_file_share);
        ArrayList<Uri> uris = shared(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // In this source, shares use the media store's own content URIs instead of the
        // FileProvider.
        assertEquals(MediaStore.AUTHORITY, uris.get(0).getAuthority());

        shadowOf(activity).clickMenuItem(R.id.menu_discard);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> grid(activity).getAdapter().getCount() == 1);
        assertFalse(third.exists());
        assertFalse(second.exists());
        assertTrue(first.exists());
        // Both the files and their rows are removed; only first's row remains.
        assertEquals(1, rows());
    }

    @Test
    public void checksDroppedByAFolderSwitchAreNotDiscarded() throws Exception {
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("secret", false).commit();
        File first = insertRow("Movies/Screen/", "first.mp4");
        File second = insertRow("Movies/Clips/", "second.mp4");
        final MediaMultiSelectorActivity activity = launch();
        // In the all view the newest row comes first, so index 1 is first.mp4.
        check(grid(activity), 1);
        final Spinner spinner = activity.findViewById(R.id.spinner_folder);
        // Entry 1 is Clips, which holds only second.mp4; switching reloads the grid, and the
        // earlier check on first.mp4 must not survive it.
        spinner.setSelection(1);
        waitFor(() -> grid(activity).getAdapter().getCount() == 1 && grid(activity).getChildCount() == 1);
        check(grid(activity), 0);
        shadowOf(activity).clickMenuItem(R.id.menu_discard);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> grid(activity).getAdapter().getCount() == 0);
        assertFalse(second.exists());
        spinner.setSelection(0);
        waitFor(() -> grid(activity).getAdapter().getCount() == 1);
        // first.mp4 survives: only the check made in the current folder was discarded.
        assertTrue(first.exists());
    }
}
