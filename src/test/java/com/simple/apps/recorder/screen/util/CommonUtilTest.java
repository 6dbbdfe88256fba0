/*
 * Robolectric tests for the helpers that name and place recordings, match search text, download a
 * URL and list storage volumes. Each test calls the helpers directly. SoundSearcher is checked on
 * plain text and on Hangul initial consonants. CommonUtil is checked picking recording folders
 * from preferences and creating time-stamped file names, and reading a body from a local HTTP
 * server. StorageUtil is checked listing the mounted volumes of a stubbed Context. The tests share
 * no state. The storage test sets mount states through ShadowEnvironment before it asserts
 * anything.
 */
package com.simple.apps.recorder.screen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void soundSearcherMatchesTextAndHangulInitialConsonants() {
        // A digit query matches a substring of plain text. The Hangul cases below show that a lone
        // consonant in the query stands for a syllable starting with that consonant, in order.
        assertTrue(SoundSearcher.matchString("screen_20240101.mp4", "0101"));
        assertTrue(SoundSearcher.matchString("한글 녹화", "ㅎㄱ"));
        assertTrue(SoundSearcher.matchString("한글 녹화", "ㄴ화"));
        // Doubled consonants and a space in the query must line up with the text's syllables and
        // its space.
        assertTrue(SoundSearcher.matchString("까치 힣", "ㄲㅊ ㅎ"));
        // This fails even though 글 and 녹 start with ㄱ and ㄴ, because the text has a space between
        // them where the query has none.
        assertFalse(SoundSearcher.matchString("한글 녹화", "ㄱㄴ"));
        // A full syllable in the query must equal the text's syllable, so 하 does not match 한.
        assertFalse(SoundSearcher.matchString("한글", "하"));
        // A query longer than the text gives false.
        assertFalse(SoundSearcher.matchString("rec", "record"));
    }

    @Test
    public void getFilePathNamesANewTimeStampedFileInACreatedFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new/folder");
        // before and after bracket the call, so the time stamp in the name can be checked against
        // the wall clock.
        long before = System.currentTimeMillis();
        // The folder new/folder does not exist yet; the assert below shows the call creates it.
        String first = CommonUtil.getFilePath(dir.getAbsolutePath());
        long after = System.currentTimeMillis();

        assertTrue(dir.isDirectory());
        assertEquals(dir, new File(first).getParentFile());
        String name = new File(first).getName();
        // The name is yyyyMMdd_HHmmssSSS plus .mp4: 8 digits, an underscore and 9 digits. The
        // first 18 characters hold the stamp that is parsed next.
        assertTrue(name, name.matches("\\d{8}_\\d{9}\\.mp4"));
        long stamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).parse(name.substring(0, 18)).getTime();
        assertTrue(stamp >= before && stamp <= after);

        // A name already taken is never handed out again.
        assertTrue(new File(first).createNewFile());
        // Twenty more names are asked for within a few milliseconds, so stamps collide. Each name
        // must still be new, with the optional _n suffix the pattern allows. Each file is created,
        // so the next call sees it as taken.
        for (int i = 0; i < 20; i++) {
            // The two-argument form takes the extension without a dot and uses it in place of mp4.
            String next = CommonUtil.getFilePath(dir.getAbsolutePath(), "gif");
            assertTrue(next, new File(next).getName().matches("\\d{8}_\\d{9}(_\\d+)?\\.gif"));
            assertFalse(new File(next).exists());
            assertTrue(new File(next).createNewFile());
        }
        // 1 mp4 plus 20 gif files makes 21 entries, so no name was handed out twice.
        assertEquals(21, dir.list().length);
    }

    @Test
    public void recordingsFolderAndPublicFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh preferences file with no keys set makes getDirectoryPath fall back to the app's
        // external files folder.
        SharedPreferences prefs = app.getSharedPreferences("test", Context.MODE_PRIVATE);
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), CommonUtil.getDirectoryPath(app, prefs));

        // With secret set to false the public Movies folder is used. The next assert shows it
        // equals Environment's public Movies directory.
        prefs.edit().putBoolean("secret", false).commit();
        String movies = CommonUtil.getExternalStorageDirectoryPath();
        assertEquals(movies, CommonUtil.getDirectoryPath(app, prefs));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(), movies);
        // A saved path replaces the Movies default while secret is false.
        prefs.edit().putString("path", "/sdcard/Rec").commit();
        assertEquals("/sdcard/Rec", CommonUtil.getDirectoryPath(app, prefs));

        // The UUID is the volume part of the tree document id, before the colon: ABCD-1234 from
        // ABCD-1234:DCIM/Camera.
        assertEquals("ABCD-1234", CommonUtil.getSDCARD_UUID(app,
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "ABCD-1234:DCIM/Camera")));
    }

    @Test
    public void downloadUrlReadsTheBodyAsText() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A non-ASCII body checks that the bytes are decoded as UTF-8. The Content-Length sent is
        // the byte count, not the char count.
        final byte[] body = "{\"msg\":\"업데이트\"}".getBytes(StandardCharsets.UTF_8);
        server.createContext("/update.html", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            assertEquals("{\"msg\":\"업데이트\"}",
                    CommonUtil.downloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/update.html"));
        } finally {
            // Stopped in finally, so the server ends even when the assert fails.
            server.stop(0);
        }
    }

    @Test
    public void storageRootsAreTheMountedVolumes() {
        Application app = RuntimeEnvironment.getApplication();
        final File primary = Environment.getExternalStorageDirectory();
        final File card = new File(app.getCacheDir(), "storage/ABCD-1234");
        String files = "Android/data/" + app.getPackageName() + "/files";
        // Both paths end in Android/data/<package>/files, the shape getExternalFilesDirs returns.
        // The trailing null entry must be skipped without error.
        final File[] filesDirs = {new File(primary, files), new File(card, files), null};
        // Only getExternalFilesDirs is overridden, so StorageUtil sees the two stubbed volumes
        // while every other call reaches the app.
        Context device = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return filesDirs;
            }
        };
        // Mount states are set before any StorageUtil call; only mounted volumes are expected
        // back.
        ShadowEnvironment.setExternalStorageState(primary, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(card, true);

        // Each root is the files folder with the Android/data suffix cut off, and it has no
        // trailing slash.
        assertFalse(StorageUtil.getExternalStorageDirectory(device).endsWith("/"));
        assertEquals(primary.getAbsolutePath(), StorageUtil.getExternalStorageDirectory(device));
        assertArrayEquals(new String[]{primary.getAbsolutePath(), card.getAbsolutePath()}, StorageUtil.getStorageDirectories(device));
        // true asks for the removable volume, the card; false asks for the primary, which is not
        // marked removable.
        assertEquals(card.getAbsolutePath(), StorageUtil.getExternalStoragePath(device, true));
        assertEquals(primary.getAbsolutePath(), StorageUtil.getExternalStoragePath(device, false));

        // A card taken out is no root any more.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED);
        assertArrayEquals(new String[]{primary.getAbsolutePath()}, StorageUtil.getStorageDirectories(device));
        // With the card unmounted there is no removable path, so null comes back.
        assertNull(StorageUtil.getExternalStoragePath(device, true));
    }
}
