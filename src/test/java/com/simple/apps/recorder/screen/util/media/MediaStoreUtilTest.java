/*
 * Robolectric tests for MediaStoreUtil: ContentValues built from a path, rows found by path, items
 * copied and deleted, and tree URIs kept in preferences. They also cover filtering item lists,
 * MIME and codec lookup, media scanning, inserts from streams, and reading images and FPS. The row
 * helper inserts rows through the content resolver. fileOf writes bytes at the DATA path the
 * resolver assigned, so each row is paired with a real file. Shadows supply providers, codecs and
 * metadata where a test needs a set answer. root is set before each test and is the base for
 * expected absolute paths.
 */
package com.simple.apps.recorder.screen.util.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.simple.apps.recorder.screen.util.MediaRecorderUtil;
import com.simple.apps.recorder.screen.util.PreferenceUtil;
import com.simple.apps.recorder.screen.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreUtilTest {
    /**
     * Tests pass the generic EXTERNAL_CONTENT_URI collection. The row helper converts it with
     * getExternalContentUri before inserting.
     */
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final String DISPLAY_NAME = MediaStore.MediaColumns.DISPLAY_NAME;
    private static final String RELATIVE_PATH = MediaStore.MediaColumns.RELATIVE_PATH;
    private static final String DATA = MediaStore.MediaColumns.DATA;
    private static final String MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE;

    private Application ctx;
    private String root;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The primary external storage root. Expected absolute paths are built from it, as root
        // plus the relative folder.
        root = StorageUtil.getExternalStorageDirectory(ctx);
    }

    /** A media row as the phone's media store keeps it: its folder ends with "/". */
    private Uri row(String folder, String name) {
        // Rows go into the collection getExternalContentUri gives for VIDEOS, which
        // typeAndExtensionHelpers shows is the primary-volume video URI.
        ContentValues values = new ContentValues();
        values.put(DISPLAY_NAME, name);
        values.put(RELATIVE_PATH, folder);
        values.put(MIME_TYPE, "video/mp4");
        return ctx.getContentResolver().insert(MediaStoreUtil.getExternalContentUri(VIDEOS), values);
    }

    private String data(Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{DATA}, null, null, null)) {
            // Null once the row is gone. The delete test relies on this to confirm the row was
            // removed.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private File fileOf(Uri uri, byte[] bytes) throws Exception {
        File file = new File(data(uri));
        // The resolver records only a path. The folder and file are created here so that copy and
        // delete have real bytes to act on.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void contentValuesOfRelativeAndAbsolutePaths() {
        // A relative path keeps its folder without the trailing slash as RELATIVE_PATH, and DATA
        // is that path under root.
        ContentValues values = MediaStoreUtil.getContentValues(ctx, VIDEOS, "Movies/rec.mp4");
        assertEquals("Movies", values.getAsString(RELATIVE_PATH));
        assertEquals("rec.mp4", values.getAsString(DISPLAY_NAME));
        assertEquals(root + "/Movies/rec.mp4", values.getAsString(DATA));
        assertEquals("video/mp4", values.getAsString(MIME_TYPE));

        // An absolute path under root is cut back to the relative folder DCIM/Cam. The MIME type
        // comes from the jpg extension even though the collection holds video.
        values = MediaStoreUtil.getContentValues(ctx, VIDEOS, root + "/DCIM/Cam/a.jpg");
        assertEquals("DCIM/Cam", values.getAsString(RELATIVE_PATH));
        assertEquals(root + "/DCIM/Cam/a.jpg", values.getAsString(DATA));
        assertEquals("image/jpeg", values.getAsString(MIME_TYPE));

        // No type from the extension: the collection's own type.
        assertEquals("video/*", MediaStoreUtil.getContentValues(ctx, VIDEOS, "Movies/a.zzz").getAsString(MIME_TYPE));
        // For Downloads, an unknown extension falls back to application/vnd.ms-excel.
        assertEquals("application/vnd.ms-excel", MediaStoreUtil.getContentValues(ctx,
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/a.zzz").getAsString(MIME_TYPE));
        // An empty path gives null rather than a partly filled set of values.
        assertNull(MediaStoreUtil.getContentValues(ctx, VIDEOS, ""));
    }

    @Test
    public void contentUriOfOneNameInTwoFolders() {
        // Rows named rec.mp4 go into both A and B, so a match on name alone could not tell them
        // apart. The extra rows put more than one file in each folder.
        row("Movies/B/", "other.mp4");
        Uri a = row("Movies/A/", "rec.mp4");
        Uri b = row("Movies/B/", "rec.mp4");
        Uri single = row("Movies/A/", "single.mp4");

        // The absolute and relative forms of a path both resolve to the row in the matching
        // folder. A folder with no such row gives null.
        assertEquals(b, MediaStoreUtil.getContentUri(ctx, VIDEOS, root + "/Movies/B/rec.mp4"));
        assertEquals(a, MediaStoreUtil.getContentUri(ctx, VIDEOS, "Movies/A/rec.mp4"));
        assertNull(MediaStoreUtil.getContentUri(ctx, VIDEOS, root + "/Movies/C/rec.mp4"));
        // The stored path itself, and a name only one row has (collection chosen by extension).
        assertEquals(b, MediaStoreUtil.getContentUri(ctx, VIDEOS, data(b)));
        // This overload takes no collection; the mp4 extension selects the video one.
        assertEquals(single, MediaStoreUtil.getContentUri(ctx, root + "/Movies/A/single.mp4"));
    }

    @Test
    public void insertOfAnItemCopiesItToThePath() throws Exception {
        byte[] bytes = "video bytes".getBytes();
        // The source has both a row and a file, so insert can read it through its content URI.
        File source = fileOf(row("Movies/", "src.mp4"), bytes);
        MediaStoreItem item = new MediaStoreItem();
        item.setUri(MediaStoreUtil.getContentUri(ctx, VIDEOS, source.getPath()));
        File out = new File(ctx.getExternalFilesDir(null), "copy.mp4");
        // The target is in the app's files folder. insert returns true, and the copied bytes match
        // exactly.
        assertTrue(MediaStoreUtil.insert(ctx, VIDEOS, item, out.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));

        // An item known only by its path is copied from the file.
        MediaStoreItem byPath = new MediaStoreItem();
        // No URI is set, so the path is the only source to read from.
        byPath.setFilePath(source.getPath());
        File out2 = new File(ctx.getExternalFilesDir(null), "copy2.mp4");
        assertTrue(MediaStoreUtil.insert(ctx, VIDEOS, byPath, out2.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(out2.toPath()));
    }

    @Test
    public void deleteOfAnItemRemovesRowAndFile() throws Exception {
        Uri uri = row("Movies/", "gone.mp4");
        File file = fileOf(uri, new byte[]{1, 2, 3});
        MediaStoreItem item = new MediaStoreItem();
        item.setUri(uri);
        item.setFilePath(file.getPath());

        // Delete removes the row, so data returns null, and it removes the file. A second delete
        // finds neither and returns false.
        assertTrue(MediaStoreUtil.delete(ctx, item));
        assertNull(data(uri));
        assertFalse(file.exists());
        assertFalse(MediaStoreUtil.delete(ctx, item));
    }

    @Test
    public void treeUriListRoundTrip() {
        TreeUriItem tree = new TreeUriItem();
        tree.setDirPath("/storage/1234-5678");
        // %3A is the encoded colon after the volume id, so the UUID read below is the part before
        // it.
        tree.setTreeUri("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // The list as addTreeUri stores it.
        PreferenceUtil.saveString(ctx, "treeUri", new Gson().toJson(Collections.singletonList(tree)));
        assertEquals(Collections.singletonList(tree), MediaStoreUtil.getTreeUri(ctx));
        assertEquals("1234-5678", MediaStoreUtil.getExternalStorageUUID(Uri.parse(tree.getTreeUri())));

        // removeAllTreeUri drops the key itself, so loadString gives null rather than an empty
        // list.
        MediaStoreUtil.removeAllTreeUri(ctx);
        assertNull(PreferenceUtil.loadString(ctx, "treeUri"));
        assertTrue(MediaStoreUtil.getTreeUri(ctx).isEmpty());
        // Malformed JSON under the key yields an empty list, not an exception.
        PreferenceUtil.saveString(ctx, "treeUri", "{not a list");
        assertTrue(MediaStoreUtil.getTreeUri(ctx).isEmpty());
    }

    @Test
    public void filtersOfItems() {
        MediaStoreItem checked = new MediaStoreItem();
        checked.setChecked(true);
        checked.setUri(Uri.parse("content://media/external_primary/video/media/7"));
        checked.setFilePath("/x/a.mp4");
        MediaStoreItem plain = new MediaStoreItem();
        plain.setFilePath("");
        ArrayList<MediaStoreItem> items = new ArrayList<>(Arrays.asList(checked, plain));

        // true keeps the checked items and false keeps the rest; neither item is in both results.
        assertEquals(Collections.singletonList(checked), MediaStoreUtil.getMediaStoreItems(items, true));
        assertEquals(Collections.singletonList(plain), MediaStoreUtil.getMediaStoreItems(items, false));
        // getUris skips the item with no URI, and getFilePathList skips the empty path, so each
        // returns only checked's entry.
        assertEquals(Collections.singletonList(checked.getUri()), MediaStoreUtil.getUris(items));
        assertEquals(Collections.singletonList("/x/a.mp4"), MediaStoreUtil.getFilePathList(items));
        // A null list gives an empty result.
        assertTrue(MediaStoreUtil.getMediaStoreItems(null, true).isEmpty());
    }

    @Test
    public void typeAndExtensionHelpers() {
        Uri uri = row("Movies/", "t.mp4");
        // For a content URI the extension and type come from the row, t.mp4 and video/mp4. For a
        // file URI the extension is read from the path.
        assertEquals("mp4", MediaStoreUtil.getFileExtensionFromUri(ctx, uri));
        assertEquals("video/mp4", MediaStoreUtil.getMimeTypeFromUrl(ctx, uri));
        assertEquals("webm", MediaStoreUtil.getFileExtensionFromUri(ctx, Uri.fromFile(new File("/x/a.webm"))));
        assertEquals("", MediaStoreUtil.getMimeTypeFromExtension("zzz"));
        // The generic video collection maps to the primary-volume video URI. The Files collection
        // on external maps to Downloads on the primary volume.
        assertEquals(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                MediaStoreUtil.getExternalContentUri(VIDEOS));
        assertEquals(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                MediaStoreUtil.getExternalContentUri(MediaStore.Files.getContentUri("external")));
    }

    @Test
    public void codecChecksTellEncodersFromDecoders() {
        // The codec list is reset, so only the two codecs below exist: an AAC decoder and an
        // AMR-NB encoder.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(codec("c2.aac.decoder", false, MediaFormat.MIMETYPE_AUDIO_AAC));
        ShadowMediaCodecList.addCodec(codec("c2.amrnb.encoder", true, MediaFormat.MIMETYPE_AUDIO_AMR_NB));
        // hasEncoder and hasDecoder check the codec's role, not just its MIME type: AAC has a
        // decoder only.
        assertFalse(MediaRecorderUtil.hasEncoder(MediaFormat.MIMETYPE_AUDIO_AAC));
        assertTrue(MediaRecorderUtil.hasDecoder(MediaFormat.MIMETYPE_AUDIO_AAC));
        // getCodecInfo gives null for AAC, whose only codec is a decoder, and finds the encoder
        // for audio/3gpp below.
        assertNull(MediaStoreUtil.getCodecInfo(MediaFormat.MIMETYPE_AUDIO_AAC));
        // MIMETYPE_AUDIO_AMR_NB is audio/3gpp. The mixed-case queries show that the match ignores
        // case.
        assertTrue(MediaRecorderUtil.hasEncoder("AUDIO/3GPP"));
        assertFalse(MediaRecorderUtil.hasDecoder("audio/3gpp"));
        assertEquals("c2.amrnb.encoder", MediaStoreUtil.getCodecInfo("Audio/3gpp").getName());
    }

    private static MediaCodecInfo codec(String name, boolean encoder, String mime) {
        // The encoder flag is set on both the info and its capabilities. The 8000 Hz mono format
        // serves only to carry the MIME type.
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(mime, 8000, 1)).setIsEncoder(encoder).build()).build();
    }

    @Test
    public void mediaScanAnnouncesTheFileAndAnswersOnce() throws Exception {
        File file = new File(ctx.getExternalFilesDir(null), "scan.mp4");
        Files.write(file.toPath(), new byte[]{1});
        // The callback may arrive on another thread, so the list is synchronized.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // The constructor starts the scan; no further call is made.
        new MediaScanUtil(ctx, file.getPath(), heard::add);
        // Polls up to 100 times at 100 ms, 10 s in all, and idles the main looper each round so
        // that queued callbacks run.
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback arrives, and it carries the scanned path.
        assertEquals(Collections.singletonList(file.getPath()), heard);
        // The file's URI is also sent as an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast.
        Intent broadcast = shadowOf(ctx).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
        assertEquals(Uri.fromFile(file), broadcast.getData());

        List<String> missing = new ArrayList<>();
        // For a missing file the callback gets null right away: the list is checked without any
        // waiting.
        new MediaScanUtil(ctx, file.getPath() + ".none", missing::add);
        assertEquals(Collections.singletonList((String) null), missing);

        // The older scanner announces the file the same way.
        new com.simple.apps.recorder.screen.utils.MediaScanUtils(ctx, file.getPath(), "video/mp4");
        // The newest broadcast is taken, because the first scan's intent is still recorded.
        List<Intent> sent = shadowOf(ctx).getBroadcastIntents();
        assertEquals(Uri.fromFile(file), sent.get(sent.size() - 1).getData());
    }

    @Test
    public void insertOfAStreamFallsBackToTheMediaStore() throws Exception {
        // No provider has this collection, so the resolver's own insert answers with row 1.
        Uri collection = Uri.parse("content://test.insert/video");
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        // Bytes written to the row at collection/1 are captured in this stream.
        shadowOf(ctx.getContentResolver()).registerOutputStream(Uri.parse(collection + "/1"), row);
        File source = new File(ctx.getExternalFilesDir(null), "source.mp4");
        Files.write(source.toPath(), "video bytes".getBytes());
        // The folder is missing, so the direct write fails.
        assertTrue(MediaStoreUtil.insert(ctx, collection, new FileInputStream(source), root + "/none/x.mp4"));
        // The whole file arrives in the row.
        assertEquals("video bytes", row.toString());
    }

    @Test
    public void insertOfAStreamSurvivesARefusedRow() throws Exception {
        // A media store that gives no row, as the phone's may when the path already has one.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // With no row the bytes go to the plain file, and the caller hears once.
        List<Boolean> done = new ArrayList<>();
        // The callback is counted and the file read back. Reaching these asserts also shows that
        // the null row raised nothing.
        MediaStoreUtil.insert(ctx, VIDEOS, root + "/Movies/refused.mp4", new ByteArrayInputStream(new byte[]{1}), done::add);
        assertEquals(1, done.size());
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(root + "/Movies/refused.mp4").toPath()));
    }

    @Test
    public void streamsReadFromAUriAreClosed() {
        Uri uri = Uri.parse("content://test.streams/image/1");
        List<Boolean> closed = new ArrayList<>();
        // Each open hands out a new stream with its own slot in closed, so the list records both
        // how many streams were opened and which were closed.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            int i = closed.size();
            closed.add(false);
            return new ByteArrayInputStream(new byte[]{1, 2, 3}) {
                @Override
                public void close() {
                    closed.set(i, true);
                }
            };
        });
        // Each call is expected to open one stream and close it. The three bytes are no image, so
        // only the closing is checked.
        MediaStoreUtil.getBitmap(ctx, uri);
        MediaStoreUtil.getImageSize(ctx, uri);
        MediaStoreUtil.getOrientation(ctx, uri);
        assertEquals(Arrays.asList(true, true, true), closed);
    }

    @Test
    public void fpsFromAFrameCountIsPerSecond() {
        String path = root + "/Movies/count.mp4";
        Uri uri = Uri.parse("content://test.fps/video/1");
        // Metadata is registered for both the path source and the URI source, so both overloads
        // find it.
        for (DataSource source : Arrays.asList(DataSource.toDataSource(path), DataSource.toDataSource(ctx, uri))) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "300");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        }
        // 300 frames over 10000 ms is 30 frames per second, returned as the string 30.0.
        assertEquals("30.0", MediaStoreUtil.getVideoFPS(ctx, path));
        assertEquals("30.0", MediaStoreUtil.getVideoFPS(ctx, uri));
    }
}
