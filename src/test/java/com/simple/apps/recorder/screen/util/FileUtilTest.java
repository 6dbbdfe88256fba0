/*
 * Robolectric tests for FileUtil's path, name, MIME and size helpers and its copy, rename and
 * delete operations. They also cover turning FileProvider, file and MediaStore URIs back into
 * paths, and DocumentUtil's MIME lookup in both utility packages. Files are written under the
 * app's external files folder. The MediaStore row is inserted with the resolver, so its stored
 * DATA column can be compared with the helper's answer.
 */
package com.simple.apps.recorder.screen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** util.FileUtil and util.DocumentUtil. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void pathAndNameHelpers() {
        assertEquals("b.mp4", FileUtil.getFileNameFromUrl("/a/b.mp4"));
        // A path ending in a slash has an empty name; a bare name comes back as is.
        assertEquals("", FileUtil.getFileNameFromUrl("/a/"));
        assertEquals("b.mp4", FileUtil.getFileNameFromUrl("b.mp4"));
        // The trailing slash is ignored, and the parent of a top-level entry is the root /.
        assertEquals("/a", FileUtil.getParentFromUrl("/a/b/"));
        assertEquals("/", FileUtil.getParentFromUrl("/a"));
        // Only the first folder is dropped: /x/y/z.mp4 gives /y/z.mp4.
        assertEquals("/y/z.mp4", FileUtil.getPathFromParent("/x/y/z.mp4"));
        // MimeTypeMap refuses a name with a space; the text after the last dot is taken.
        assertEquals("MP4", FileUtil.getFileExtensionFromUrl("/a/my clip.MP4"));
        assertEquals("video/mp4", FileUtil.getMimeTypeFromUrl("/a/b.mp4"));
        // An unknown extension gives an empty string, not null.
        assertEquals("", FileUtil.getMimeTypeFromUrl("/a/b.zzz"));
        // 1536 = 1.5 x 1024 shows one decimal, and a whole 3 MB shows none. Under 1 KB the unit is
        // Bytes, with no space before it.
        assertEquals("1.5KB", FileUtil.getReadableFileSize(1536));
        assertEquals("3MB", FileUtil.getReadableFileSize(3 * 1024 * 1024));
        assertEquals("100Bytes", FileUtil.getReadableFileSize(100));
    }

    @Test
    public void pathOfFileProviderAndMediaUris() {
        Application ctx = RuntimeEnvironment.getApplication();
        String root = StorageUtil.getExternalStorageDirectory(ctx);
        File file = new File(root, "Movies/a.mp4");
        // The authority is the package name plus .provider. FileProvider needs it to match a
        // declared provider before it builds the URI.
        Uri shared = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
        assertEquals(file.getPath(), FileUtil.getPath(ctx, shared));
        assertEquals(file.getPath(), FileUtil.getPath(ctx, Uri.fromFile(file)));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "row.mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // The resolver assigns the row's DATA path, so the expected value is read back instead of
        // built.
        Uri row = ctx.getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        try (Cursor c = ctx.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            assertEquals(c.getString(0), FileUtil.getVideoPath(ctx, row));
        }
    }

    @Test
    public void copyRenameDelete() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File src = new File(dir, "src.mp4");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        File copy = new File(dir, "new/copy.mp4");
        // The target folder new does not exist; copy is expected to create it and return true.
        assertTrue(FileUtil.copy(src.getPath(), copy.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        // Copying a file onto itself reports success and leaves the source in place.
        assertTrue(FileUtil.copy(src.getPath(), src.getPath()));
        assertTrue(src.exists());
        // A missing source gives false.
        assertFalse(FileUtil.copy(new File(dir, "none").getPath(), new File(dir, "none2").getPath()));

        File moved = new File(dir, "other/moved.mp4");
        // Rename also creates the missing folder other. The second rename below fails because the
        // source is gone.
        assertTrue(FileUtil.renameTo(copy.getPath(), moved.getPath()));
        assertFalse(copy.exists());
        assertTrue(moved.exists());
        assertFalse(FileUtil.renameTo(copy.getPath(), moved.getPath()));

        assertTrue(FileUtil.delete(moved.getPath()));
        assertFalse(moved.exists());
        assertFalse(FileUtil.delete(moved.getPath()));
        // An empty path is refused with false.
        assertFalse(FileUtil.delete(""));
    }

    @Test
    public void documentMimeTypeFallsBackToTheTextAfterTheDot() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The upper-case extension MP4 still maps to video/mp4.
        assertEquals("video/mp4", DocumentUtil.getMimeTypeFromMediaContentUri(activity, "/a/b.MP4"));
        // MimeTypeMap takes no extension from this name; the fallback reads it.
        assertEquals("video/mp4", DocumentUtil.getMimeTypeFromMediaContentUri(activity, "/a/it's.mp4"));
        // Unlike FileUtil.getMimeTypeFromUrl, an unknown extension here gives null.
        assertNull(DocumentUtil.getMimeTypeFromMediaContentUri(activity, "/a/b.zzz"));
        // The DocumentUtil in the utils package is expected to give the same answer, here with an
        // upper-case extension as well.
        assertEquals("video/mp4", com.simple.apps.recorder.screen.utils.DocumentUtil.getMimeTypeFromMediaContentUri(activity, "/a/it's.MP4"));
    }
}
