/*
 * Robolectric tests for the older utils package. They cover FileUtil's whole and partial reads,
 * plain and appending writes, unique file names and moves. They also cover DocumentUtil reading a
 * tree URI from the activity's settings, and DialogUtil's confirm, message and image-picker
 * dialogs. Files live in the app's files folder. Each dialog check reads the dialog just shown
 * through ShadowDialog.getLatestDialog. After a button click the test idles the main looper before
 * checking the listener.
 */
package com.simple.apps.recorder.screen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.activity.CommonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The older utils: FileUtil, DocumentUtil, DialogUtil. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static String text(String path) throws Exception {
        // Uses the platform default charset, the same one the tests' getBytes calls write with.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void readAndWriteWithOffsets() {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "digits").getPath();
        // writeFile replaces the contents; the form with true appends instead.
        FileUtil.writeFile(path, "01234".getBytes());
        FileUtil.writeFile(path, "56789".getBytes(), true);
        assertEquals("0123456789", new String(FileUtil.readFile(path)));
        // Offset 2 and length 3 give 234.
        assertEquals("234", new String(FileUtil.readFile(path, 2, 3)));
        // A part reaching past the end is moved back to end there.
        assertEquals("56789", new String(FileUtil.readFile(path, 8, 5)));
        // A negative offset with a length past the end gives all ten bytes.
        assertEquals("0123456789", new String(FileUtil.readFile(path, -1, 20)));
        // Writing without append cuts the file down from ten bytes to one.
        FileUtil.writeFile(path, "x".getBytes());
        assertEquals("x", new String(FileUtil.readFile(path)));
        // A missing file reads as null.
        assertNull(FileUtil.readFile(path + ".none"));
    }

    @Test
    public void uniquePathAndMove() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String clip = new File(dir, "clip.mp4").getPath();
        // A free path comes back unchanged. Once the path is taken, _0 is inserted before the
        // extension.
        assertEquals(clip, FileUtil.getUniqFilePath(clip));
        FileUtil.writeFile(clip, "old".getBytes());
        assertEquals(new File(dir, "clip_0.mp4").getPath(), FileUtil.getUniqFilePath(clip));

        String src = new File(dir, "src.mp4").getPath();
        FileUtil.writeFile(src, "new".getBytes());
        // With true the move targets a unique path, clip_0. The old clip is left untouched and the
        // source is removed.
        String moved = FileUtil.moveFile(src, clip, true);
        assertEquals(new File(dir, "clip_0.mp4").getPath(), moved);
        assertEquals("new", text(moved));
        assertEquals("old", text(clip));
        assertFalse(new File(src).exists());
        // clip_0 is now taken, so the next free name is clip_1.
        assertEquals(new File(dir, "clip_1.mp4").getPath(), FileUtil.getUniqFilePath(clip));

        // The two-argument move overwrites clip and removes the source.
        FileUtil.moveFile(moved, clip);
        assertEquals("new", text(clip));
        assertFalse(new File(moved).exists());
    }

    @Test
    public void treeUriIsReadFromTheSettings() {
        CommonActivity activity = Robolectric.buildActivity(CommonActivity.class).create().get();
        // With nothing saved under treeUri, the result is null.
        assertNull(DocumentUtil.getTreeUri(activity));
        String tree = "content://com.android.externalstorage.documents/tree/1234-5678%3A";
        // saveString writes the key getTreeUri reads. The string comes back parsed as a Uri.
        activity.saveString("treeUri", tree);
        assertEquals(Uri.parse(tree), DocumentUtil.getTreeUri(activity));
    }

    @Test
    public void dialogs() {
        CommonActivity activity = Robolectric.buildActivity(CommonActivity.class).create().get();
        List<Integer> clicks = new ArrayList<>();
        DialogUtil.showDialog(activity, R.string.popup_title_noti, R.string.popup_msg_discard,
                (DialogInterface d, int which) -> clicks.add(which));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // showDialog shows a negative button alongside the positive one.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener gets the BUTTON_POSITIVE code, once.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);

        // A plain message has OK only and is not closed by back.
        DialogUtil.showMsg(activity, R.string.popup_msg_discard, null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        DialogUtil.showImagePicker(activity);
        // Item 1 of the picker starts ACTION_PICK with PICK_IMAGE_FROM_ALBUM as the request code.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(DialogUtil.PICK_IMAGE_FROM_ALBUM, started.requestCode);
    }

    @Test
    public void aMoveThatCannotCopyKeepsTheSource() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String src = new File(dir, "keep.mp4").getPath();
        FileUtil.writeFile(src, "data".getBytes());
        // The folder missing does not exist, so the move cannot copy, and the source must keep its
        // data.
        FileUtil.moveFile(src, new File(dir, "missing/keep.mp4").getPath());
        assertEquals("data", text(src));
    }

    @Test
    public void theCameraRowWithoutAPathStartsTheCamera() {
        CommonActivity activity = Robolectric.buildActivity(CommonActivity.class).create().get();
        DialogUtil.showImagePicker(activity);
        // Item 0 starts ACTION_IMAGE_CAPTURE with PICK_IMAGE_FROM_CAMERA as the request code.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(DialogUtil.PICK_IMAGE_FROM_CAMERA, started.requestCode);
    }
}
