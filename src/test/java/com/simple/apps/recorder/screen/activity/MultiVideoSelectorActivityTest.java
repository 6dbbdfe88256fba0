/*
 * Exercises the multi-video selector, which lists media store videos, reusing the device
 * preparation and helpers of the other selector test. Tests insert rows with files, launch, and
 * wait until the grid has the expected child count. They then drive folder filtering, sharing and
 * deletion, the viewer, the menu actions, the document tree picker, and deletion through a stored
 * tree grant. Documents is a content provider registered under the external storage documents
 * authority, so a delete made through the tree grant acts on the test's files.
 */
package com.simple.apps.recorder.screen.activity;

import static com.simple.apps.recorder.screen.activity.MediaMultiSelectorActivityTest.answer;
import static com.simple.apps.recorder.screen.activity.MediaMultiSelectorActivityTest.check;
import static com.simple.apps.recorder.screen.activity.MediaMultiSelectorActivityTest.insertRow;
import static com.simple.apps.recorder.screen.activity.MediaMultiSelectorActivityTest.rows;
import static com.simple.apps.recorder.screen.activity.MediaMultiSelectorActivityTest.shared;
import static com.simple.apps.recorder.screen.activity.MediaMultiSelectorActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.GridView;
import android.widget.Spinner;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.contents.VideoInfo;
import com.simple.apps.recorder.screen.util.DocumentUtil;
import com.simple.apps.recorder.screen.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MultiVideoSelectorActivityTest {

    /**
     * FileProvider authority expected on the shared and viewed URIs.
     */
    private static final String PROVIDER = "com.simple.apps.recorder.screen.provider";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = MediaMultiSelectorActivityTest.prepareDevice();
    }

    private static GridView grid(MultiVideoSelectorActivity activity) {
        return activity.findViewById(R.id.grid);
    }

    /**
     * Collects each adapter item's video path in adapter order, for membership checks.
     */
    private static ArrayList<String> shown(MultiVideoSelectorActivity activity) {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < grid(activity).getAdapter().getCount(); i++) {
            paths.add(((VideoInfo) grid(activity).getAdapter().getItem(i)).getVideoPath());
        }
        return paths;
    }

    /**
     * count is the number of grid children to wait for; 0 suits an empty list but still requires
     * an adapter.
     */
    private MultiVideoSelectorActivity launch(final int count) throws Exception {
        final MultiVideoSelectorActivity activity = Robolectric.buildActivity(MultiVideoSelectorActivity.class).setup().get();
        waitFor(() -> grid(activity).getAdapter() != null && grid(activity).getChildCount() == count);
        return activity;
    }

    @Test
    public void videosAreListedFilteredByFolderDeletedAndShared() throws Exception {
        // Camera holds two videos and Clips one, so filtering to Camera leaves two.
        File a = insertRow("DCIM/Camera/", "a.mp4");
        File b = insertRow("Movies/Clips/", "b.mp4");
        File c = insertRow("DCIM/Camera/", "c.mp4");
        final MultiVideoSelectorActivity activity = launch(3);
        assertTrue(shown(activity).contains(b.getAbsolutePath()));

        Spinner spinner = activity.findViewById(R.id.spinner_folder);
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals(activity.getString(R.string.spinner_name_all), spinner.getAdapter().getItem(0));
        // Folder entries are the last part of each row's relative path.
        assertEquals("Camera", spinner.getAdapter().getItem(1));
        assertEquals("Clips", spinner.getAdapter().getItem(2));
        spinner.setSelection(1);
        // Entry 1 is Camera, so b disappears from the grid.
        waitFor(() -> grid(activity).getAdapter().getCount() == 2 && grid(activity).getChildCount() == 2);
        assertFalse(shown(activity).contains(b.getAbsolutePath()));

        check(grid(activity), 0);
        check(grid(activity), 1);
        shadowOf(activity).clickMenuItem(R.id.menu_file_share);
        ArrayList<String> names = new ArrayList<>();
        // Unlike the media store source of the other selector, shares here use FileProvider URIs.
        for (Uri uri : shared(activity).<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertEquals(PROVIDER, uri.getAuthority());
            names.add(uri.getLastPathSegment());
        }
        assertEquals(2, names.size());
        assertTrue(names.contains(a.getName()) && names.contains(c.getName()));

        shadowOf(activity).clickMenuItem(R.id.menu_discard);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting both Camera videos empties the filtered grid, while b and its row stay.
        waitFor(() -> grid(activity).getAdapter().getCount() == 0);
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertTrue(b.exists());
        assertEquals(1, rows());
        // Back to all, only b is left.
        spinner.setSelection(0);
        waitFor(() -> grid(activity).getAdapter().getCount() == 1);
        assertEquals(b.getAbsolutePath(), shown(activity).get(0));
    }

    @Test
    public void aClickOpensTheViewerThroughTheFileProvider() throws Exception {
        File a = insertRow("Movies/Clips/", "a.mp4");
        MultiVideoSelectorActivity activity = launch(1);
        grid(activity).performItemClick(grid(activity).getChildAt(0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(PROVIDER, view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Movies/Clips/" + a.getName()));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void menuOpensTheEditorOrItsMarketPageAndSharesTheApp() throws Exception {
        MultiVideoSelectorActivity activity = launch(0);
        String editor = "com.simple.apps.video.editor";
        // Without the editor installed, the menu opens its market page.
        shadowOf(activity).clickMenuItem(R.id.menu_video_editor);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + editor, market.getDataString());

        ComponentName main = new ComponentName(editor, editor + ".Main");
        // Registering a MAIN/LAUNCHER activity for the package makes its launch intent resolve, so
        // the same menu item now starts the editor.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowOf(activity).clickMenuItem(R.id.menu_video_editor);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        // Share-app sends plain text that starts with the bracketed app name and ends with id= and
        // the package name.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent text = shared(activity);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("[" + activity.getString(R.string.app_name) + "]"));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void thePickedTreeIsStoredWithALastingGrantAndReadBack() throws Exception {
        MultiVideoSelectorActivity activity = launch(0);
        // Starts the tree picker with OPEN_DOCUMENT_TREE.
        DocumentUtil.performDirectorySearch(activity);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());

        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "ABCD-1234:");
        // The persistable flag is what allows the grant to be kept, and the test then finds it
        // among the persisted URI permissions.
        Intent result = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // receiveResult feeds onActivityResult with the original request's code.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(tree, DocumentUtil.getTreeUri(activity));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    /** The storage documents of a tree grant: a delete call removes the file the document id names. */
    public static class Documents extends ContentProvider {
        /**
         * Treats every call alike, whatever the method: it takes the part of the document id after
         * the colon as a path under the storage root and deletes that folder's children, then the
         * folder; an id of primary:DCIM/Camera/a.mp4 maps to DCIM/Camera/a.mp4 under the root.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            String id = DocumentsContract.getDocumentId(extras.<Uri>getParcelable(DocumentsContract.EXTRA_URI));
            File file = new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
            for (File child : file.listFiles()) child.delete();
            file.delete();
            return null;
        }
        /**
         * The remaining methods return empty values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aVideoTheFileCannotDeleteGoesThroughTheStoredTreeGrant() throws Exception {
        // Registers Documents under the external storage documents authority, so the selector's
        // document calls reach it.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        // Stores a tree URI for the primary volume under "treeUri", as the picker would.
        PreferenceUtil.saveString(app, "treeUri", DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:").toString());
        // A folder with something in it: File.delete() fails on it.
        File a = insertRow("DCIM/Camera/", "a.mp4");
        // Replaces the video file with a folder of the same name holding one file, so the row now
        // points at a non-empty folder.
        a.delete();
        MediaMultiSelectorActivityTest.write(new File(a, "part"), "x");
        final MultiVideoSelectorActivity activity = launch(1);
        check(grid(activity), 0);
        shadowOf(activity).clickMenuItem(R.id.menu_discard);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> grid(activity).getAdapter().getCount() == 0);
        // Passes only if both the folder, removed through Documents, and its media store row are
        // gone.
        assertFalse(a.exists());
        assertEquals(0, rows());
    }
}
