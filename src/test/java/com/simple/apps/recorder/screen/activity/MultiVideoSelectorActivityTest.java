package com.simple.apps.recorder.screen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.contents.VideoInfo;
import com.simple.apps.recorder.screen.util.AdmobUtil;
import com.simple.apps.recorder.screen.util.DocumentUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MultiVideoSelectorActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AdmobUtil.admobView = null;
        AdmobUtil.interstitialAds = null;
        AdmobUtil.isFullAdLoading = false;
        // A phone keeps the app's files folder under the storage root; Robolectric does not.
        String path = app.getExternalFilesDir(null).getAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(new File(path.substring(0, path.indexOf("/Android/data/"))).toPath());
        // FileProvider keeps the roots of the first test's folders in a static cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("agree", "Y").commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.WAKE_LOCK);
    }

    /** A video as the media store holds it, with its file where the row says. */
    private File insertVideo(String folder, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(name.getBytes());
            }
            return file;
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.call());
    }

    private static GridView grid(MultiVideoSelectorActivity activity) {
        return (GridView) activity.findViewById(R.id.grid);
    }

    private static ArrayList<String> shown(MultiVideoSelectorActivity activity) {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < grid(activity).getAdapter().getCount(); i++) {
            paths.add(((VideoInfo) grid(activity).getAdapter().getItem(i)).getVideoPath());
        }
        return paths;
    }

    private MultiVideoSelectorActivity launch(final int count) throws Exception {
        final MultiVideoSelectorActivity activity = Robolectric.buildActivity(MultiVideoSelectorActivity.class).setup().get();
        waitFor(() -> grid(activity).getAdapter() != null && grid(activity).getChildCount() == count);
        return activity;
    }

    private static void check(MultiVideoSelectorActivity activity, int position) {
        ((CheckBox) grid(activity).getChildAt(position).findViewById(R.id.check)).performClick();
    }

    private static Intent sent(MultiVideoSelectorActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void videosAreListedFilteredByFolderDeletedAndShared() throws Exception {
        File a = insertVideo("DCIM/Camera/", "a.mp4");
        File b = insertVideo("Movies/Clips/", "b.mp4");
        File c = insertVideo("DCIM/Camera/", "c.mp4");
        final MultiVideoSelectorActivity activity = launch(3);
        assertEquals(3, shown(activity).size());
        assertTrue(shown(activity).contains(b.getAbsolutePath()));

        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_folder);
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals(activity.getString(R.string.spinner_name_all), spinner.getAdapter().getItem(0));
        assertEquals("Camera", spinner.getAdapter().getItem(1));
        assertEquals("Clips", spinner.getAdapter().getItem(2));
        spinner.setSelection(1);
        waitFor(() -> grid(activity).getAdapter().getCount() == 2 && grid(activity).getChildCount() == 2);
        assertFalse(shown(activity).contains(b.getAbsolutePath()));

        check(activity, 0);
        check(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_file_share);
        ArrayList<Uri> uris = sent(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("com.simple.apps.recorder.screen.provider", uris.get(0).getAuthority());
        ArrayList<String> names = new ArrayList<>();
        for (Uri uri : uris) names.add(uri.getLastPathSegment());
        assertTrue(names.contains(a.getName()) && names.contains(c.getName()));

        shadowOf(activity).clickMenuItem(R.id.menu_discard);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid(activity).getAdapter().getCount() == 0);
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertTrue(b.exists());
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        spinner.setSelection(0);
        waitFor(() -> grid(activity).getAdapter().getCount() == 1);
        assertEquals(b.getAbsolutePath(), shown(activity).get(0));
    }

    @Test
    public void aClickOpensTheViewerThroughTheFileProvider() throws Exception {
        File a = insertVideo("Movies/Clips/", "a.mp4");
        MultiVideoSelectorActivity activity = launch(1);
        grid(activity).performItemClick(grid(activity).getChildAt(0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("com.simple.apps.recorder.screen.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Movies/Clips/" + a.getName()));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void menuOpensTheEditorOrItsMarketPageAndSharesTheApp() throws Exception {
        MultiVideoSelectorActivity activity = launch(0);
        shadowOf(activity).clickMenuItem(R.id.menu_video_editor);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.simple.apps.video.editor", market.getDataString());

        String editor = "com.simple.apps.video.editor";
        ComponentName main = new ComponentName(editor, editor + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowOf(activity).clickMenuItem(R.id.menu_video_editor);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent text = sent(activity);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + app.getPackageName()));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("[" + activity.getString(R.string.app_name) + "]"));
    }

    @Test
    public void thePickedTreeIsStoredWithALastingGrantAndReadBack() throws Exception {
        MultiVideoSelectorActivity activity = launch(0);
        DocumentUtil.performDirectorySearch(activity);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());

        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "ABCD-1234:");
        Intent result = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(tree, DocumentUtil.getTreeUri(activity));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }
}
