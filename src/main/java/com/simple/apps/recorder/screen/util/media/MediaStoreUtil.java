/*
 * Reads, writes, deletes and inspects media on shared storage through MediaStore, the Storage
 * Access Framework, plain files and the platform media classes. Most operations come as overloads
 * for a content Uri, a file path and a MediaStoreItem. The item form tries its Uri first and its
 * path second, and the path form often falls back to the MediaStore row that
 * getContentUri(Context, String) finds for the path. Steps that need user consent launch a system
 * dialog under one of the request codes declared here and report failure at once, so the calling
 * Activity must handle that result and call again. Granted document trees are kept as JSON under
 * the preference key "treeUri".
 */
package com.simple.apps.recorder.screen.util.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.util.CommonUtil;
import com.simple.apps.recorder.screen.util.FileUtil;
import com.simple.apps.recorder.screen.util.LogUtil;
import com.simple.apps.recorder.screen.util.PreferenceUtil;
import com.simple.apps.recorder.screen.util.StorageUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Holds only static members and constants. The mutable state it touches lives in MediaStore, the
 * file system and shared preferences, so calls are independent of each other apart from the
 * consent round trip through the calling Activity.
 */
@SuppressLint("ObsoleteSdkInt")
@SuppressWarnings("unused")
public class MediaStoreUtil {
    /**
     * Log tag passed to LogUtil for debug lines, for example in getDocumentMetaData,
     * getOpenDirectory, openDirectory, addTreeUri and the codec probe.
     */
    private static final String TAG = "MediaStoreUtil";
    /**
     * Compile-time switch that is false, which silences the stack traces and log lines guarded by
     * it; most catch blocks in this class print their stack trace regardless of it.
     */
    private static final boolean IS_SHOW_LOG = false;

    //设置为true可开启分区储存策略的测试
    public static final boolean IS_VERSION_CODES_Q_R_OVER_TEST = false;

    /**
     * Request codes passed to startActivityForResult and startIntentSenderForResult. They run from
     * 100 to 113 and must stay distinct, because the calling Activity tells the picker, update,
     * delete, output-stream and document-tree results apart by this code in onActivityResult.
     */
    public static final int MEDIA_STORE_CHOOSE_REQUEST_CODE = 100;
    public static final int MEDIA_STORE_CHOOSE_MULTIPLE_REQUEST_CODE = 101;
    public static final int MEDIA_STORE_CHOOSE_IMAGE_REQUEST_CODE = 102;
    public static final int MEDIA_STORE_CHOOSE_MULTIPLE_IMAGE_REQUEST_CODE = 103;
    public static final int MEDIA_STORE_CHOOSE_VIDEO_REQUEST_CODE = 104;
    public static final int MEDIA_STORE_CHOOSE_MULTIPLE_VIDEO_REQUEST_CODE = 105;
    public static final int MEDIA_STORE_CHOOSE_AUDIO_REQUEST_CODE = 106;
    public static final int MEDIA_STORE_CHOOSE_MULTIPLE_AUDIO_REQUEST_CODE = 107;
    /**
     * Used for a single-item consent dialog after a RecoverableSecurityException in update and
     * isWritableImmediately; the multiple variant below belongs to the batch write request.
     */
    public static final int MEDIA_STORE_UPDATE_REQUEST_CODE = 108;
    public static final int MEDIA_STORE_MULTIPLE_UPDATE_REQUEST_CODE = 109;
    public static final int MEDIA_STORE_DELETE_REQUEST_CODE = 110;
    public static final int MEDIA_STORE_MULTIPLE_DELETE_REQUEST_CODE = 111;
    /**
     * Launched by getOutputStream when opening a Uri for writing needs consent; that call itself
     * returns a null stream.
     */
    public static final int MEDIA_STORE_OUTPUT_REQUEST_CODE = 112;
    /**
     * Result code of the tree picker started by openDirectory; addTreeUri takes such a result
     * Intent and stores the grant.
     */
    public static final int OPEN_DOCUMENT_TREE_REQUEST_CODE = 113;

    /**
     * Opens the system picker for one image; the chosen Uri arrives in onActivityResult under
     * MEDIA_STORE_CHOOSE_IMAGE_REQUEST_CODE.
     */
    public static void getImage(Activity activity) {
        getImage(activity, false);
    }

    /**
     * allowMultiple both sets EXTRA_ALLOW_MULTIPLE and switches to the multiple request code, so
     * the result handler can tell from the code whether to read the single data Uri or the
     * ClipData list.
     */
    public static void getImage(Activity activity, boolean allowMultiple) {
        getDocument(activity, "image/*", allowMultiple ? MEDIA_STORE_CHOOSE_MULTIPLE_IMAGE_REQUEST_CODE : MEDIA_STORE_CHOOSE_IMAGE_REQUEST_CODE, allowMultiple);
    }

    public static void getVideo(Activity activity) {
        getVideo(activity, false);
    }

    public static void getVideo(Activity activity, boolean allowMultiple) {
        getDocument(activity, "video/*", allowMultiple ? MEDIA_STORE_CHOOSE_MULTIPLE_VIDEO_REQUEST_CODE : MEDIA_STORE_CHOOSE_VIDEO_REQUEST_CODE, allowMultiple);
    }

    public static void getAudio(Activity activity) {
        getAudio(activity, false);
    }

    public static void getAudio(Activity activity, boolean allowMultiple) {
        getDocument(activity, "audio/*", allowMultiple ? MEDIA_STORE_CHOOSE_MULTIPLE_AUDIO_REQUEST_CODE : MEDIA_STORE_CHOOSE_AUDIO_REQUEST_CODE, allowMultiple);
    }

    public static void getFile(Activity activity) {
        getFile(activity, false);
    }

    public static void getFile(Activity activity, boolean allowMultiple) {
        getDocument(activity, "*/*", allowMultiple ? MEDIA_STORE_CHOOSE_MULTIPLE_REQUEST_CODE : MEDIA_STORE_CHOOSE_REQUEST_CODE, allowMultiple);
    }

    public static void getExcel(Activity activity) {
        getExcel(activity, false);
    }

    /**
     * Filters on the legacy spreadsheet MIME type only. Because it reuses the generic file request
     * codes, a result handler cannot tell an Excel pick from a getFile pick by code alone.
     */
    public static void getExcel(Activity activity, boolean allowMultiple) {
        getDocument(activity, "application/vnd.ms-excel", allowMultiple ? MEDIA_STORE_CHOOSE_MULTIPLE_REQUEST_CODE : MEDIA_STORE_CHOOSE_REQUEST_CODE, allowMultiple);
    }

    /**
     * Single-selection form of getDocument.
     */
    public static void getDocument(Activity activity, String mimeType, int requestCode) {
        getDocument(activity, mimeType, requestCode, false);
    }

    /**
     * Launches ACTION_OPEN_DOCUMENT; CATEGORY_OPENABLE limits the choices to documents that can be
     * opened as a stream, and the result comes back under the given request code.
     */
    public static void getDocument(Activity activity, String mimeType, int requestCode, boolean allowMultiple) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
            // Asks for a persistable grant so the receiver can call takePersistableUriPermission
            // on the returned Uri and keep access across restarts.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the display name and size of a content Uri and returns nothing; a null cursor or an
     * empty result logs nothing at all.
     */
    public static void getDocumentMetaData(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                @SuppressLint("Range")
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                LogUtil.d(TAG, "Display Name: " + displayName);

                // SIZE can be null when the provider does not know the length, so a null value is
                // logged as Unknown instead of a number.
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                String size = null;
                if (!cursor.isNull(sizeIndex)) {
                    size = cursor.getString(sizeIndex);
                } else {
                    size = "Unknown";
                }
                LogUtil.d(TAG, "Size: " + size);
            }
        } finally {
            // Closing in finally keeps an exception from a cursor getter from leaking the cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Decodes at full size with default options, by way of the Options overload called with null.
     */
    public static Bitmap getBitmap(Context context, Uri uri) {
        return getBitmap(context, uri, null);
    }

    /**
     * Two-pass decode that limits memory: the first pass reads only the image dimensions, the
     * second decodes with a power-of-two inSampleSize. For example a 4000x3000 image with a
     * 1000x1000 limit decodes at sample size 2, giving a 2000x1500 bitmap. Null comes back for a
     * null Uri or when both decode routes fail.
     */
    public static Bitmap getBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeStream returns null and only fills outWidth
                // and outHeight, so bitmap stays null after this pass.
                options.inJustDecodeBounds = true;

                InputStream inputStream = getInputStream(context, uri);
                if (inputStream != null) {
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The bounds pass consumes its stream, so it is closed here and the real
                        // decode opens a fresh one inside the Options overload.
                        inputStream.close();
                    }
                }

                // A stream the decoder could not size leaves width or height non-positive, which
                // triggers a second bounds read through a read-only file descriptor.
                if (!(options.outWidth > 0 && options.outHeight > 0)) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                        if (parcelFileDescriptor != null) {
                            BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (parcelFileDescriptor != null) {
                            try {
                                parcelFileDescriptor.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // When no size was found, outWidth and outHeight stay non-positive, and with
                // positive limits calculateInSampleSize then returns 1, so the image is decoded at
                // full size.
                options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
                // Bounds mode must be turned off before the real decode, otherwise the next pass
                // would again return null.
                options.inJustDecodeBounds = false;

                bitmap = getBitmap(context, uri, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Decodes with the given Options, which may be null for defaults. The stream route is tried
     * first and a read-only file descriptor second; null comes back when both fail or the Uri is
     * null.
     */
    public static Bitmap getBitmap(Context context, Uri uri, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                InputStream inputStream = getInputStream(context, uri);
                if (inputStream != null) {
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        inputStream.close();
                    }
                }

                // A null result here covers both a failed decode and a stream that could not be
                // opened at all.
                if (bitmap == null) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                        if (parcelFileDescriptor != null) {
                            bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (parcelFileDescriptor != null) {
                            try {
                                parcelFileDescriptor.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Full-size decode of a path; the Options overload defines the fallback order.
     */
    public static Bitmap getBitmap(Context context, String filePath) {
        return getBitmap(context, filePath, null);
    }

    /**
     * Path version of the two-pass decode. decodeFile reads the bounds straight from the path; if
     * that fails the sizes stay non-positive, the sample size falls to 1, and the Options overload
     * can still reach the image through MediaStore.
     */
    public static Bitmap getBitmap(Context context, String filePath, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        try {
            if (!TextUtils.isEmpty(filePath)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);

                options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
                options.inJustDecodeBounds = false;

                bitmap = getBitmap(context, filePath, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes a local path directly, then falls back to the MediaStore row whose DATA column
     * matches the path. A path starting with http skips the direct decode and is decoded only
     * through MediaStore.
     */
    public static Bitmap getBitmap(Context context, String filePath, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            if (!TextUtils.isEmpty(filePath) && !filePath.startsWith("http")) {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getContentUri returns null when no row matches, and the Uri overload then returns null
        // as well.
        if (bitmap == null) {
            bitmap = getBitmap(context, getContentUri(context, filePath), options);
        }
        return bitmap;
    }

    public static Bitmap getBitmap(Context context, MediaStoreItem mediaStoreItem) {
        return getBitmap(context, mediaStoreItem, null);
    }

    /**
     * Tries the item's content Uri first and its file path second, each with the same size limits.
     */
    public static Bitmap getBitmap(Context context, MediaStoreItem mediaStoreItem, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        try {
            if (mediaStoreItem != null) {
                bitmap = getBitmap(context, mediaStoreItem.getUri(), maxWidth, maxHeight);

                if (bitmap == null) {
                    bitmap = getBitmap(context, mediaStoreItem.getFilePath(), maxWidth, maxHeight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Same Uri-then-path order as the size-limited form, but with caller-supplied Options.
     */
    public static Bitmap getBitmap(Context context, MediaStoreItem mediaStoreItem, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            if (mediaStoreItem != null) {
                bitmap = getBitmap(context, mediaStoreItem.getUri(), options);

                if (bitmap == null) {
                    bitmap = getBitmap(context, mediaStoreItem.getFilePath(), options);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the largest power of two that keeps both decoded sides at or above the requested
     * size, starting from 1. Trace: outWidth 4000, outHeight 3000 and a 1000x1000 request give
     * halves 2000 and 1500; at 1 both halves reach 1000, so it doubles to 2; 1500/2 is 750, below
     * 1000, so the loop ends and 2 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int maxWidthAndMaxHeight = getBitmapMaxWidthAndMaxHeight();

        // Requests above the texture limit are clamped, and both sides take the limit even when
        // only one was too large: 5000x100 against a limit of 4096 becomes 4096x4096.
        if (reqWidth > maxWidthAndMaxHeight || reqHeight > maxWidthAndMaxHeight) {
            reqWidth = maxWidthAndMaxHeight;
            reqHeight = maxWidthAndMaxHeight;
        }

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the request keeps sample size 1; images are never scaled up by
        // this method.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns the largest texture size, first from GL_MAX_TEXTURE_SIZE and then from the EGL
     * probe. If the GL call writes nothing, the array keeps its initial 0.
     */
    public static int getBitmapMaxWidthAndMaxHeight() {
        int[] maxWidthAndMaxHeight = new int[1];
        try {
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxWidthAndMaxHeight, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The query is repeated once when the first attempt left 0.
        if (maxWidthAndMaxHeight[0] == 0) {
            try {
                GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxWidthAndMaxHeight, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int maxTextureSize = maxWidthAndMaxHeight[0];
        // A non-positive result falls back to the EGL probe, which never returns less than 2048.
        if (maxTextureSize <= 0) {
            maxTextureSize = getMaxTextureSize();
        }
        return maxTextureSize;
    }

    /**
     * Initializes the default EGL display, lists every config and returns the largest
     * EGL_MAX_PBUFFER_WIDTH among them; the display is terminated before returning.
     */
    public static int getMaxTextureSize() {
        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        egl.eglInitialize(display, version);

        final int[] numConfigs = new int[1];
        // The first call passes a null array only to learn the config count, which then sizes the
        // array for the second call.
        egl.eglGetConfigs(display, null, 0, numConfigs);

        final EGLConfig[] configs = new EGLConfig[numConfigs[0]];
        egl.eglGetConfigs(display, configs, numConfigs[0], numConfigs);

        int[] value = new int[1];
        int maxSize = 0;
        for (int i = 0; i < numConfigs[0]; i++) {
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            final int pbufferWidth = value[0];
            if (maxSize < pbufferWidth) {
                maxSize = pbufferWidth;
            }
        }

        egl.eglTerminate(display);
        // Floor of 2048: a probe that found nothing gives 2048, and one that found 8192 gives
        // 8192.
        return Math.max(maxSize, 2048);
    }

    /**
     * Returns a video frame at the given time for video Uris, or the whole decoded image for
     * anything else. The video check uses the MIME type derived from the Uri's extension or
     * provider type.
     */
    public static Bitmap getBitmap(Context context, Uri uri, int time) {
        Bitmap bitmap = null;
        if (uri != null) {
            boolean getBitmapFrameAtTime = false;
            String mimeType = getMimeTypeFromUrl(context, uri);
            if (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().contains("video")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    // getFrameAtTime takes microseconds, and OPTION_CLOSEST returns the frame
                    // nearest that time even if it is not a sync frame. Since time is an int, the
                    // largest reachable position is about 2147 seconds.
                    bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
                    // Set once the retriever call returns, even if the frame is null, so a video
                    // that yields no frame is not retried as a still image.
                    getBitmapFrameAtTime = true;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Non-video Uris, and videos whose retriever threw, are decoded as still images at
            // full size.
            if (!getBitmapFrameAtTime) {
                bitmap = getBitmap(context, uri);
            }
        }
        return bitmap;
    }

    /**
     * Path form: video paths go to the retriever by path and then to their MediaStore row; all
     * other paths are decoded as still images. Unlike the Uri form, a null frame here does trigger
     * the fallback.
     */
    public static Bitmap getBitmap(Context context, String filePath, int time) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(filePath)) {
            String mimeType = FileUtil.getMimeTypeFromUrl(filePath);
            if (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().contains("video")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePath);
                    bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A failed or empty grab retries through the Uri overload on the matching
                // MediaStore row, if one exists.
                if (bitmap == null) {
                    Uri uri = getContentUri(context, filePath);
                    if (uri != null) {
                        bitmap = getBitmap(context, uri, time);
                    }
                }
            } else {
                bitmap = getBitmap(context, filePath);
            }
        }
        return bitmap;
    }

    /**
     * Uri first, path second; the path is used only when the Uri is missing or gave no bitmap.
     */
    public static Bitmap getBitmap(Context context, MediaStoreItem mediaStoreItem, int time) {
        Bitmap bitmap = null;
        if (mediaStoreItem != null) {
            Uri uri = mediaStoreItem.getUri();
            if (uri != null) {
                bitmap = getBitmap(context, uri, time);
            }

            if (bitmap == null) {
                String filePath = mediaStoreItem.getFilePath();
                if (!TextUtils.isEmpty(filePath)) {
                    bitmap = getBitmap(context, filePath, time);
                }
            }
        }
        return bitmap;
    }

    /**
     * Reads all lines and concatenates them without separators, since readLine strips line
     * endings, so "a\nb" becomes "ab". Characters are decoded with the platform default charset.
     * Returns null for a null stream or on a read error.
     */
    private static String getText(InputStream inputStream) {
        if (inputStream != null) {
            try {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                // Closing the reader also closes the stream that was passed in.
                reader.close();
                return builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Opens the content Uri and returns its text, or null when the Uri cannot be opened.
     */
    public static String getText(Context context, Uri uri) {
        String text = null;
        try {
            InputStream inputStream = MediaStoreUtil.getInputStream(context, uri);
            text = getText(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Path form; the stream comes from the direct file or the fallbacks of getInputStream(Context,
     * String).
     */
    public static String getText(Context context, String filePath) {
        String text = null;
        try {
            InputStream inputStream = MediaStoreUtil.getInputStream(context, filePath);
            text = getText(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Item form; the stream comes from the item's Uri or, failing that, its path.
     */
    public static String getText(Context context, MediaStoreItem mediaStoreItem) {
        String text = null;
        try {
            InputStream inputStream = MediaStoreUtil.getInputStream(context, mediaStoreItem);
            text = getText(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Reads the stream to its end in 1 KiB chunks and returns the bytes. The stream is left open
     * for the caller to close. A null stream, or any read error, gives null rather than a partial
     * array.
     */
    public static byte[] getBytes(InputStream inputStream) {
        byte[] result = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            // read returns -1 at end of stream; any other count, including a short one, is copied
            // as is.
            for (int i = 0; (i = inputStream.read(bytes)) != -1; ) {
                byteArrayOutputStream.write(bytes, 0, i);
            }
            result = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts ACTION_VIEW for the Uri with a MIME type taken from its extension. When that lookup
     * gives nothing, the type comes from the ContentResolver instead and may be null. On Android
     * 7.0 and later a known type also grants the viewer read access.
     */
    public static void goViewer(Activity activity, Uri uri) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String mimeType = getMimeTypeFromUrl(activity, uri);
            if (TextUtils.isEmpty(mimeType)) {
                intent.setDataAndType(uri, "*/*");
                String type = activity.getContentResolver().getType(uri);
                intent.setDataAndType(uri, type);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType(uri, mimeType);
                // setFlags replaces any earlier flags; the read grant lets the viewer open a
                // content or FileProvider Uri it holds no permission for.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(uri, mimeType);
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a path in a viewer. On Android 10 and later, and for http paths, it prefers the
     * MediaStore Uri; otherwise, or when no row matches, it wraps the local file in a Uri.
     */
    public static void goViewer(Activity activity, String filePath) {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                if (filePath.startsWith("http") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = MediaStoreUtil.getContentUri(activity, filePath);
                    if (uri != null) {
                        goViewer(activity, uri);
                        return;
                    }
                }

                File file = new File(filePath);
                Uri uri = Uri.fromFile(file);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity, "com.simple.apps.recorder.screen.provider", file);
                }
                goViewer(activity, uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every image row and then copies thumbnail id, Uri and path from the thumbnails table
     * into the items whose id equals the thumbnail's image id. Items without a thumbnail are left
     * as getMedias built them.
     */
    public static ArrayList<MediaStoreItem> getImages(Context context) {
        ArrayList<MediaStoreItem> mediaStoreItems = getMedias(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (mediaStoreItems != null && mediaStoreItems.size() > 0) {
            String[] projO = new String[]{
                    MediaStore.Images.Thumbnails.IMAGE_ID,
                    MediaStore.Images.Thumbnails._ID,
                    MediaStore.Images.Thumbnails.DATA
            };

            Cursor c = null;
            try {
                // All thumbnail rows are read with a null projection; a null cursor makes getCount
                // throw, which the outer catch turns into a list without thumbnails.
                c = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
                for (int i = 0; i < c.getCount(); i++) {
                    try {
                        if (c.moveToPosition(i)) {
                            int imageIdColumnIndex = c.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                            if (imageIdColumnIndex > -1) {
                                long imageId = c.getLong(imageIdColumnIndex);
                                // Linear search per thumbnail row, so the cost grows with
                                // thumbnails times images; the break keeps only the first matching
                                // item.
                                for (int j = 0; j < mediaStoreItems.size(); j++) {
                                    MediaStoreItem mediaStoreItem = mediaStoreItems.get(j);
                                    if (imageId == mediaStoreItem.getId()) {
                                        try {
                                            int idColumnIndex = c.getColumnIndex(MediaStore.Images.Thumbnails._ID);
                                            if (idColumnIndex > -1) {
                                                long id = c.getLong(idColumnIndex);
                                                mediaStoreItem.setThumbId(id);
                                                // The thumbnail Uri is the thumbnails collection,
                                                // mapped to the primary volume on Android 10 and
                                                // later, with the thumbnail id appended.
                                                Uri uri = getExternalContentUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
                                                uri = Uri.withAppendedPath(uri, String.valueOf(id));
                                                mediaStoreItem.setThumbUri(uri);
                                            }

                                            int dataColumnIndex = c.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                                            if (dataColumnIndex > -1) {
                                                String path = c.getString(dataColumnIndex);
                                                mediaStoreItem.setThumbPath(path);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return mediaStoreItems;
    }

    /**
     * Video counterpart of getImages, matching thumbnail rows by VIDEO_ID.
     */
    public static ArrayList<MediaStoreItem> getVideos(Context context) {
        ArrayList<MediaStoreItem> mediaStoreItems = getMedias(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        if (mediaStoreItems != null && mediaStoreItems.size() > 0) {
            String[] projV = new String[]{
                    MediaStore.Video.Thumbnails.VIDEO_ID,
                    MediaStore.Video.Thumbnails._ID,
                    MediaStore.Video.Thumbnails.DATA
            };

            Cursor c = null;
            try {
                c = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
                for (int i = 0; i < c.getCount(); i++) {
                    try {
                        if (c.moveToPosition(i)) {
                            int videoIdColumnIndex = c.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
                            if (videoIdColumnIndex > -1) {
                                long videoId = c.getLong(videoIdColumnIndex);
                                for (int j = 0; j < mediaStoreItems.size(); j++) {
                                    MediaStoreItem mediaStoreItem = mediaStoreItems.get(j);
                                    if (videoId == mediaStoreItem.getId()) {
                                        try {
                                            int idColumnIndex = c.getColumnIndex(MediaStore.Video.Thumbnails._ID);
                                            if (idColumnIndex > -1) {
                                                long id = c.getLong(idColumnIndex);
                                                mediaStoreItem.setThumbId(id);
                                                Uri uri = getExternalContentUri(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI);
                                                uri = Uri.withAppendedPath(uri, String.valueOf(id));
                                                mediaStoreItem.setThumbUri(uri);
                                            }

                                            int dataColumnIndex = c.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                                            if (dataColumnIndex > -1) {
                                                String path = c.getString(dataColumnIndex);
                                                mediaStoreItem.setThumbPath(path);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return mediaStoreItems;
    }

    /**
     * Audio rows are returned as getMedias builds them, with no thumbnail lookup.
     */
    public static ArrayList<MediaStoreItem> getAudios(Context context) {
        return getMedias(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Builds one MediaStoreItem per row of the given collection, higher ids first. Each item gets
     * its row Uri, names, path, MIME type, size and dimensions, and on Android 10 and later also
     * volume, relative path, orientation, duration and pending flag. The list is empty, not null,
     * when the query fails.
     */
    private static ArrayList<MediaStoreItem> getMedias(Context context, @NonNull Uri uri) {
        ArrayList<MediaStoreItem> mediaStoreItems = new ArrayList<>();

        //设置查询参数
        String[] proj = null;
        // Sorting by _ID descending puts rows with higher ids first.
        String sortOrder = MediaStore.MediaColumns._ID + " DESC";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            proj = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.VOLUME_NAME, MediaStore.Files.FileColumns.RELATIVE_PATH, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.ORIENTATION, MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT, MediaStore.Files.FileColumns.DURATION, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.IS_PENDING};
        } else {
            proj = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT, MediaStore.Files.FileColumns.SIZE,};
        }

        //执行查询
        Cursor c = null;
        try {
            // Every column is requested, and each one below is looked up by name and skipped when
            // absent, so the same loop works on every API level.
            c = context.getContentResolver().query(getExternalContentUri(uri), null, null, null, sortOrder);
            if (c != null) {
                for (int i = 0; i < c.getCount(); i++) {
                    if (c.moveToPosition(i)) {
                        MediaStoreItem mediaStoreItem = new MediaStoreItem();
                        // Index is the row position in this sorted result, so it shifts when rows
                        // are added or removed.
                        mediaStoreItem.setIndex(i);

                        try {
                            Uri contentUri = null;

                            //ID
                            int idColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
                            if (idColumnIndex > -1) {
                                long id = c.getLong(idColumnIndex);
                                mediaStoreItem.setId(id);
                                // The row Uri is the collection mapped by getExternalContentUri
                                // plus the id, for example the primary-volume video collection
                                // followed by /42.
                                contentUri = getExternalContentUri(uri);
                                contentUri = Uri.withAppendedPath(contentUri, String.valueOf(id));
                                mediaStoreItem.setUri(contentUri);
                            }

                            // Stays empty below Android 10, where RELATIVE_PATH is not read, so
                            // the rebuilt-path fallback below never applies there.
                            String relativePath = "";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                //volume name
                                int volumeNameColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.VOLUME_NAME);
                                if (volumeNameColumnIndex > -1) {
                                    String volumeName = c.getString(volumeNameColumnIndex);
                                    mediaStoreItem.setVolumeName(volumeName);
                                }

                                //relative path
                                int relativePathColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH);
                                if (relativePathColumnIndex > -1) {
                                    relativePath = c.getString(relativePathColumnIndex);
                                    mediaStoreItem.setRelativePath(relativePath);
                                }
                            }

                            //display name
                            String displayName = "";
                            int displayNameColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                            if (displayNameColumnIndex > -1) {
                                displayName = c.getString(displayNameColumnIndex);
                                mediaStoreItem.setDisplayName(displayName);
                            }

                            //data
                            String filePath = "";
                            int dataColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                            if (dataColumnIndex > -1) {
                                filePath = c.getString(dataColumnIndex);
                                // DATA can be empty for a row, so the path is first resolved from
                                // the row Uri and then, if still empty, rebuilt from the storage
                                // root, relative path and display name.
                                if (TextUtils.isEmpty(filePath)) {
                                    filePath = FileUtil.getPath(context, contentUri);
                                }
                                // With a root of /storage/emulated/0, relative path Movies/ and
                                // name a.mp4 the result is /storage/emulated/0/Movies/a.mp4;
                                // RELATIVE_PATH already ends in a slash, so none is added before
                                // the name.
                                if (TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(relativePath)) {
                                    filePath = StorageUtil.getExternalStorageDirectory(context);
                                    filePath += "/" + relativePath + displayName;
                                }
                                mediaStoreItem.setFilePath(filePath);
                            }

                            // A missing display name falls back to the last segment of the path.
                            if (TextUtils.isEmpty(displayName)) {
                                try {
                                    if (!TextUtils.isEmpty(filePath)) {
                                        displayName = new File(filePath).getName();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            mediaStoreItem.setDisplayName(displayName);

                            //mime type
                            int mimeTypeColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                            if (mimeTypeColumnIndex > -1) {
                                String mimeType = c.getString(mimeTypeColumnIndex);
                                mediaStoreItem.setMimeType(mimeType);
                            }

                            //width
                            int widthColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.WIDTH);
                            if (widthColumnIndex > -1) {
                                int width = c.getInt(widthColumnIndex);
                                mediaStoreItem.setWidth(width);
                            }

                            //height
                            int heightColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT);
                            if (heightColumnIndex > -1) {
                                int height = c.getInt(heightColumnIndex);
                                mediaStoreItem.setHeight(height);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                //orientation
                                int rotationColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);
                                if (rotationColumnIndex > -1) {
                                    int orientation = c.getInt(rotationColumnIndex);
                                    mediaStoreItem.setOrientation(orientation);
                                }

                                //duration
                                int durationColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DURATION);
                                if (durationColumnIndex > -1) {
                                    long duration = c.getLong(durationColumnIndex);
                                    mediaStoreItem.setDuration(duration);
                                }
                            }

                            //size
                            int sizeColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                            if (sizeColumnIndex > -1) {
                                long size = c.getLong(sizeColumnIndex);
                                // A row reporting size 0 takes the length of the local file when
                                // it exists; paths starting with http keep 0.
                                if (size == 0) {
                                    try {
                                        if (!TextUtils.isEmpty(filePath) && !filePath.toLowerCase().startsWith("http")) {
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                size = file.length();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                mediaStoreItem.setFileSize(size);
                            }

                            // IS_PENDING is 1 for a row whose file is still being written; it is
                            // read only on Android 10 and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                //is pending
                                int isPendingColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.IS_PENDING);
                                if (isPendingColumnIndex > -1) {
                                    int isPending = c.getInt(isPendingColumnIndex);
                                    mediaStoreItem.setIsPending(isPending);
                                }
                            }

                            // Added only after every column is read, so a row that throws midway
                            // is left out instead of appearing half-filled.
                            mediaStoreItems.add(mediaStoreItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mediaStoreItems;
    }

    /**
     * Returns the items whose checked flag equals the argument, in their original order; a null
     * list gives an empty one.
     */
    public static ArrayList<MediaStoreItem> getMediaStoreItems(ArrayList<MediaStoreItem> mediaStoreItems, boolean checked) {
        ArrayList<MediaStoreItem> items = new ArrayList<>();
        if (mediaStoreItems != null) {
            for (MediaStoreItem mediaStoreItem : mediaStoreItems) {
                if (mediaStoreItem.isChecked() == checked) {
                    items.add(mediaStoreItem);
                }
            }
        }
        return items;
    }

    /**
     * Collects non-null row Uris in order; items without a Uri are dropped, so the result can be
     * shorter than the input.
     */
    public static ArrayList<Uri> getUris(ArrayList<MediaStoreItem> mediaStoreItems) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (mediaStoreItems != null) {
            for (MediaStoreItem mediaStoreItem : mediaStoreItems) {
                Uri uri = mediaStoreItem.getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        return uris;
    }

    /**
     * Collects non-empty file paths in order, dropping the rest.
     */
    public static ArrayList<String> getFilePathList(ArrayList<MediaStoreItem> mediaStoreItems) {
        ArrayList<String> filePathList = new ArrayList<>();
        if (mediaStoreItems != null) {
            for (MediaStoreItem mediaStoreItem : mediaStoreItems) {
                String filePath = mediaStoreItem.getFilePath();
                if (TextUtils.isEmpty(filePath)) {
                    continue;
                }
                filePathList.add(filePath);
            }
        }
        return filePathList;
    }

    /**
     * Builds the ContentValues for inserting or updating a row that points at filePath: display
     * name, DATA path, MIME type and, on Android 10 and later, RELATIVE_PATH. The uri argument
     * only picks a fallback MIME type when the extension gives none. An empty path returns null.
     */
    public static ContentValues getContentValues(Context context, Uri uri, String filePath) {
        ContentValues values = null;
        if (TextUtils.isEmpty(filePath)) {
            return values;
        }

        values = new ContentValues();

        //保存文件路径
        String relativePath = filePath;
        // An absolute path is made relative by removing the app's external files directory and
        // then the shared storage root, whichever prefix it carries.
        if (filePath.startsWith("/")) {
            try {
                // getExternalFilesDir can return null when storage is unavailable; the resulting
                // exception is swallowed and the path stays as it was.
                relativePath = filePath.replace(context.getExternalFilesDir(null).getAbsolutePath(), "");
            } catch (Exception e) {
                if (IS_SHOW_LOG) e.printStackTrace();
            }
            try {
                relativePath = relativePath.replace(StorageUtil.getExternalStorageDirectory(context), "");
            } catch (Exception e) {
                if (IS_SHOW_LOG) e.printStackTrace();
            }
        }
        // Only a leading slash is removed, so "/Movies/a.mp4" becomes "Movies/a.mp4" before the
        // parent is taken.
        String parentPath = relativePath.replaceFirst("^/", "");
        try {
            parentPath = FileUtil.getParentFromUrl(parentPath);
            if (!TextUtils.isEmpty(parentPath)) {
                // RELATIVE_PATH is written only from Android 10; older versions place the file
                // through DATA alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, parentPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //保存文件名称
        String fileName = FileUtil.getFileNameFromUrl(relativePath);
        // When the path yields no file name, a timestamp of the form yyyyMMdd_HHmmssSSS is used,
        // plus the path's extension if it has one.
        if (TextUtils.isEmpty(fileName)) {
            fileName = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date());

            String fileExtension = FileUtil.getFileExtensionFromUrl(relativePath);
            if (!TextUtils.isEmpty(fileExtension)) {
                fileName = fileName + "." + fileExtension;
            }
        }
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);

        //保存文件路径
        if (!filePath.startsWith("/")) {
            // A relative input is turned into an absolute DATA path by joining the storage root,
            // the parent and the file name with "/".
            filePath = StorageUtil.getExternalStorageDirectory(context);
            // Example: parent Movies/Rec and name a.mp4 give the storage root followed by
            // /Movies/Rec/a.mp4.
            filePath = filePath + "/" + parentPath + "/" + fileName;
        }
        values.put(MediaStore.Files.FileColumns.DATA, filePath);

        //保存文件mimeType
        String mimeType = FileUtil.getMimeTypeFromUrl(relativePath);
        // Without an extension-based MIME type, the image, video and audio collections get a
        // wildcard type and, on Android 10 and later, the Downloads collection gets the
        // spreadsheet type; any other collection leaves MIME_TYPE null.
        if (TextUtils.isEmpty(mimeType)) {
            if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI || uri == MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
                mimeType = "image/*";
            } else if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI || uri == MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
                mimeType = "video/*";
            } else if (uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI || uri == MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
                mimeType = "audio/*";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (uri == MediaStore.Downloads.EXTERNAL_CONTENT_URI || uri == MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
                    mimeType = "application/vnd.ms-excel";
                }
            }
        }
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);

        return values;
    }

    /**
     * Registers an existing file with MediaStore, with no stream and no callback.
     */
    public static void insert(Context context, Uri uri, String filePath) {
        insert(context, uri, filePath, null, null);
    }

    public static void insert(Context context, Uri uri, String filePath, MediaStoreCallback callback) {
        insert(context, uri, filePath, null, callback);
    }

    public static void insert(Context context, Uri uri, String filePath, InputStream inputStream) {
        insert(context, uri, filePath, inputStream, null);
    }

    /**
     * Makes filePath known to MediaStore. Without a stream it updates the matching row or, when
     * the file exists, inserts a new one. With a stream it replaces the file, inserts a row and
     * copies the stream into it. The callback gets true on success and false otherwise, including
     * for an empty path.
     */
    public static void insert(Context context, Uri uri, String filePath, InputStream inputStream, MediaStoreCallback callback) {
        if (!TextUtils.isEmpty(filePath)) {
            ContentValues values = getContentValues(context, uri, filePath);

            //创建文件
            File file = null;
            try {
                file = new File(filePath);
                // Parent directories are created first so a direct write to the path has a folder
                // to land in; a path without a parent throws here and is ignored.
                file.getParentFile().mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (inputStream == null) {
                // An existing row for the path is refreshed with the new values and counts as
                // success without checking the update's row count.
                Uri contentUri = getContentUri(context, uri, filePath);
                if (contentUri != null) {
                    context.getContentResolver().update(contentUri, values, null, null);
                    if (callback != null) callback.onFinish(true);
                    return;
                } else {
                    try {
                        if (file != null && file.exists()) {
                            // On Android 10 and later the row is inserted as pending and then
                            // published by clearing IS_PENDING; the update's row count decides
                            // success. Below Android 10 the full values are simply written a
                            // second time.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                values.put(MediaStore.Files.FileColumns.IS_PENDING, 1);
                            }
                            // The row goes into the collection chosen by getExternalContentUri, so
                            // on Android 10 and later an unrecognized collection lands in
                            // Downloads.
                            uri = context.getContentResolver().insert(getExternalContentUri(uri), values);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                values.clear();
                                values.put(MediaStore.Files.FileColumns.IS_PENDING, 0);
                            }
                            if (context.getContentResolver().update(uri, values, null, null) > 0) {
                                if (callback != null) callback.onFinish(true);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The stream branch keeps the row pending until the copy finishes, so on Android
                // 10 and later the half-written file stays hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Files.FileColumns.IS_PENDING, 1);
                }

                if (file != null) {
                    try {
                        // Any old file at the path is removed before the new row is inserted.
                        if (file.exists()) file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                uri = context.getContentResolver().insert(getExternalContentUri(uri), values);

                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    // A writable descriptor on the new row is opened; if this fails, the copy
                    // below writes to the plain file instead.
                    parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "w", null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                OutputStream outputStream = null;
                // getOutputStream needs an Activity to launch its consent dialog, so it is used
                // only when the context is one; its stream is preferred over the descriptor.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    outputStream = getOutputStream(activity, uri);
                }

                try {
                    if (parcelFileDescriptor != null) {
                        if (outputStream == null) {
                            outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                        }
                    } else {
                        if (outputStream == null) {
                            outputStream = new FileOutputStream(file);
                        }
                    }

                    byte[] bytes = new byte[1024];
                    int i = 0;
                    // Copies in 1 KiB chunks until read returns -1.
                    while ((i = inputStream.read(bytes)) >= 0) {
                        outputStream.write(bytes, 0, i);
                    }

                    // Clearing IS_PENDING publishes the finished file on Android 10 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.clear();
                        values.put(MediaStore.Files.FileColumns.IS_PENDING, 0);
                        context.getContentResolver().update(uri, values, null, null);
                    }

                    // MediaScanUtil is given the path after a successful copy, before the callback
                    // fires.
                    new MediaScanUtil(context, filePath);
                    if (callback != null) callback.onFinish(true);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // All three streams are closed here, including the caller's input stream, so
                    // the caller must not reuse it after this call.
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                            outputStream = null;
                        }
                        if (parcelFileDescriptor != null) {
                            parcelFileDescriptor.close();
                            parcelFileDescriptor = null;
                        }
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached by every path that did not already return after reporting success.
        if (callback != null) callback.onFinish(false);
    }

    /**
     * Inserts a MediaStore row for filePath into the given collection and returns its Uri, or null
     * when the provider refuses. The display name is the file name, MIME is a wildcard only for
     * the three media collections, and DATA always holds the full path.
     */
    public static Uri insertUri(Context context, Uri uri, String filePath) {
        File file = new File(filePath);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.getName());

        if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, "image/*");
        }
        if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, "video/*");
        }
        if (uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, "audio/*");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later RELATIVE_PATH comes from
            // CommonUtil.getExternalStorageDirectoryPath with the storage root and a leading slash
            // removed, not from filePath's own parent.
            String relativePath = CommonUtil.getExternalStorageDirectoryPath();
            relativePath = relativePath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.replaceFirst("/", "");
            }
            values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.Files.FileColumns.DATA, filePath);
        } else {
            values.put(MediaStore.Files.FileColumns.DATA, filePath);
        }

        return context.getContentResolver().insert(uri, values);
    }

    /**
     * Copies a MediaStoreItem to filePath. A direct copy by Uri or path wins and is followed by
     * MediaScanUtil; otherwise the item's stream is written through a new MediaStore row in the
     * given collection.
     */
    public static boolean insert(Context context, Uri uri, MediaStoreItem mediaStoreItem, String filePath) {
        boolean result = false;

        boolean success = write(context, mediaStoreItem, filePath);
        if (success) {
            result = true;
            new MediaScanUtil(context, filePath);
        } else {
            InputStream inputStream = getInputStream(context, mediaStoreItem);
            result = insert(context, uri, inputStream, filePath);
        }

        return result;
    }

    public static boolean insertImage(Context context, Bitmap bitmap, String filePath) {
        return insertImage(context, bitmap, 100, filePath);
    }

    /**
     * Saves the bitmap as JPEG at the given quality, 0 to 100. A direct file write wins; if it
     * throws, a row is inserted in the Images collection and the JPEG is written into it. Success
     * on the direct route is judged only by the file existing afterwards.
     */
    public static boolean insertImage(Context context, Bitmap bitmap, int quality, String filePath) {
        //保存路径
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(filePath);
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        boolean result = false;

        ContentResolver resolver = context.getContentResolver();
        Uri insertUri = insertUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePath);
        if (insertUri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = resolver.openOutputStream(insertUri);
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The bitmap is recycled on the MediaStore route whether or not compress
                    // succeeded, so the caller must not draw it afterwards; the direct route
                    // leaves it usable.
                    if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes the stream to filePath directly, or through a new MediaStore row in the given
     * collection when that fails. The stream is closed before a normal return.
     */
    public static boolean insert(Context context, Uri uri, InputStream inputStream, String filePath) {
        boolean result = false;

        // write() closes the stream it is given, so it gets a view whose close() does nothing. The
        // MediaStore branch below can then still read the stream, which is closed at the end.
        boolean success = write(inputStream == null ? null : new FilterInputStream(inputStream) {
            @Override
            public void close() {
            }
        }, filePath);
        if (success) {
            result = true;
        } else {
            ContentResolver resolver = context.getContentResolver();
            // The fallback row carries DATA set to filePath, and the copy goes through the
            // provider's output stream for that row.
            Uri insertUri = insertUri(context, uri, filePath);
            if (insertUri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = resolver.openOutputStream(insertUri);
                    byte[] bytes = new byte[1024];
                    int i = 0;
                    while ((i = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, i);
                    }
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Closes the caller's stream on the route where write succeeded, since write only closed
        // the wrapper whose close does nothing.
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void update(Activity activity, Uri uri, String filePath) {
        update(activity, null, uri, filePath, null);
    }

    public static void update(Activity activity, Uri uri, String filePath, MediaStoreCallback callback) {
        update(activity, null, uri, filePath, callback);
    }

    public static void update(Activity activity, Uri fileUri, Uri uri, String filePath) {
        update(activity, fileUri, uri, filePath, null);
    }

    /**
     * Rewrites the MediaStore row at uri with values built from filePath; fileUri only picks the
     * fallback MIME type. For a row owned by another app, Android 10 and later throw
     * RecoverableSecurityException: the consent dialog is launched under
     * MEDIA_STORE_UPDATE_REQUEST_CODE and the callback still gets false, so the caller repeats the
     * update once the result arrives.
     */
    public static void update(Activity activity, Uri fileUri, Uri uri, String filePath, MediaStoreCallback callback) {
        if (activity != null && uri != null && !TextUtils.isEmpty(filePath)) {
            ContentValues values = getContentValues(activity, fileUri, filePath);
            try {
                activity.getContentResolver().update(uri, values, null, null);
                new MediaScanUtil(activity, filePath);
                if (callback != null) callback.onFinish(true);
                return;
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (e instanceof RecoverableSecurityException) {
                        RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
                        try {
                            ActivityCompat.startIntentSenderForResult(activity, recoverableSecurityException.getUserAction().getActionIntent().getIntentSender(), MEDIA_STORE_UPDATE_REQUEST_CODE, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callback != null) callback.onFinish(false);
    }

    public static void update(Activity activity, Uri mediaUri, String sourcePath, String targetPath) {
        update(activity, mediaUri, sourcePath, targetPath, null);
    }

    /**
     * Moves sourcePath to targetPath. The row Uri for the source is looked up before the rename. A
     * successful rename is followed by MediaScanUtil for the target and deletion of the old row; a
     * failed one falls back to rewriting the old row's values to the target path.
     */
    public static void update(Activity activity, Uri mediaUri, String sourcePath, String targetPath, MediaStoreCallback callback) {
        if (activity != null && mediaUri != null && !TextUtils.isEmpty(sourcePath) && !TextUtils.isEmpty(targetPath)) {
            Uri uri = getContentUri(activity, mediaUri, sourcePath);
            boolean success = FileUtil.renameTo(sourcePath, targetPath);
            if (success) {
                new MediaScanUtil(activity, targetPath);
                // delete with the dialog flag set; a null Uri from the lookup makes it return
                // false without doing anything.
                delete(activity, uri);
                if (callback != null) callback.onFinish(true);
            } else {
                // If the source had no row, uri is null and the update reports false to the
                // callback.
                update(activity, mediaUri, uri, targetPath, callback);
            }
        } else {
            if (callback != null) callback.onFinish(false);
        }
    }

    public static void update(Activity activity, Uri mediaUri, MediaStoreItem mediaStoreItem, String targetPath) {
        update(activity, mediaUri, mediaStoreItem, targetPath, null);
    }

    /**
     * An item that already has a row Uri is updated in place with no rename on disk. Only an item
     * without one is renamed first, and a failed rename also falls through to the update.
     */
    public static void update(Activity activity, Uri mediaUri, MediaStoreItem mediaStoreItem, String targetPath, MediaStoreCallback callback) {
        if (activity != null && mediaUri != null && mediaStoreItem != null && !TextUtils.isEmpty(targetPath)) {
            Uri uri = mediaStoreItem.getUri();
            if (uri == null) {
                String sourcePath = mediaStoreItem.getFilePath();
                if (!TextUtils.isEmpty(sourcePath)) {
                    uri = getContentUri(activity, mediaUri, sourcePath);
                    boolean success = FileUtil.renameTo(sourcePath, targetPath);
                    if (success) {
                        new MediaScanUtil(activity, targetPath);
                        delete(activity, uri);
                        if (callback != null) callback.onFinish(true);
                        return;
                    }
                }
            }
            update(activity, mediaUri, uri, targetPath, callback);
        } else {
            if (callback != null) callback.onFinish(false);
        }
    }

    public static boolean isWritableImmediately(Activity activity, ArrayList<MediaStoreItem> mediaStoreItems) {
        return isWritableImmediately(activity, mediaStoreItems, true);
    }

    /**
     * Reports whether every item can be written without asking the user. Up to Android 10 it
     * probes by updating each row with values rebuilt from its path; from Android 11 it checks the
     * write grant per Uri. Below Android 10 nothing is probed and true is returned.
     */
    public static boolean isWritableImmediately(Activity activity, ArrayList<MediaStoreItem> mediaStoreItems, boolean isRequestPermissions) {
        boolean isWritableImmediately = true;
        if (mediaStoreItems != null) {
            // IS_VERSION_CODES_Q_R_OVER_TEST sends Android 11 and later through this per-item
            // probe as well.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || IS_VERSION_CODES_Q_R_OVER_TEST) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    for (MediaStoreItem mediaStoreItem : mediaStoreItems) {
                        try {
                            ContentValues values = getContentValues(activity, null, mediaStoreItem.getFilePath());
                            activity.getContentResolver().update(mediaStoreItem.getUri(), values, null, null);
                        } catch (SecurityException e) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (e instanceof RecoverableSecurityException) {
                                    isWritableImmediately = false;

                                    // With isRequestPermissions true the probe stops at the first
                                    // refusal without prompting; with false it launches a consent
                                    // dialog for each refused item and keeps going.
                                    if (isRequestPermissions) {
                                        break;
                                    }

                                    RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
                                    try {
                                        ActivityCompat.startIntentSenderForResult(activity, recoverableSecurityException.getUserAction().getActionIntent().getIntentSender(), MEDIA_STORE_UPDATE_REQUEST_CODE, null, 0, 0, 0, null);
                                    } catch (IntentSender.SendIntentException ex) {
                                        ex.printStackTrace();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                try {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (MediaStoreItem mediaStoreItem : mediaStoreItems) {
                        Uri uri = mediaStoreItem.getUri();
                        if (uri != null) {
                            // Outside a binder call, getCallingPid and getCallingUid return this
                            // process's own ids, so this asks whether the app itself holds write
                            // access to the Uri.
                            int checkUriPermission = activity.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (checkUriPermission != PackageManager.PERMISSION_GRANTED) {
                                uris.add(uri);
                            }
                        }
                    }

                    // Any Uri without a grant makes the result false; only when
                    // isRequestPermissions is false is the batch write request launched.
                    if (uris.size() > 0) {
                        if (!isRequestPermissions) {
                            // MediaStore.createWriteRequest is reached through reflection; being
                            // static it is invoked with a null receiver and returns a
                            // PendingIntent whose sender opens one dialog for all listed Uris.
                            Method createWriteRequest = (Class.forName("android.provider.MediaStore")).getMethod("createWriteRequest", ContentResolver.class, Collection.class);
                            Object intentSender = createWriteRequest.invoke(null, activity.getContentResolver(), uris);
                            if (intentSender != null) {
                                if (intentSender instanceof PendingIntent) {
                                    PendingIntent pendingIntent = (PendingIntent) intentSender;
                                    ActivityCompat.startIntentSenderForResult(activity, pendingIntent.getIntentSender(), MEDIA_STORE_MULTIPLE_UPDATE_REQUEST_CODE, null, 0, 0, 0, null);
                                }
                            }
                        }
                        isWritableImmediately = false;
                    }
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isWritableImmediately;
    }

    public static boolean delete(Activity activity, Uri uri) {
        return delete(activity, uri, true, null);
    }

    /**
     * Deletes one MediaStore row and returns true when at least one row went away. On Android 10
     * and later a row owned by another app throws RecoverableSecurityException; with showDialog
     * the consent is launched under MEDIA_STORE_DELETE_REQUEST_CODE and this call still returns
     * false. The callback receives the same result as the return value.
     */
    public static boolean delete(Activity activity, Uri uri, boolean showDialog, MediaStoreCallback callback) {
        boolean result = false;

        if (activity != null && uri != null) {
            ContentResolver resolver = activity.getContentResolver();
            try {
                if (resolver.delete(uri, null, null) > 0) {
                    result = true;
                }
            } catch (SecurityException e) {
                // Without showDialog, or below Android 10, a security refusal is swallowed and the
                // result stays false.
                if (showDialog && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (e instanceof RecoverableSecurityException) {
                        RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
                        try {
                            ActivityCompat.startIntentSenderForResult(activity, recoverableSecurityException.getUserAction().getActionIntent().getIntentSender(), MEDIA_STORE_DELETE_REQUEST_CODE, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (callback != null) callback.onFinish(result);
        return result;
    }

    public static void delete(Activity activity, Uri fileUri, String filePath) {
        delete(activity, fileUri, filePath, null);
    }

    /**
     * Removes both a file and its row. The row Uri is resolved first on the calling thread; the
     * file is deleted on a new thread unless the path starts with http, while the MediaStore
     * delete runs on the calling thread, and nothing orders the two.
     */
    public static void delete(Activity activity, Uri fileUri, String filePath, MediaStoreCallback callback) {
        if (activity != null && fileUri != null && !TextUtils.isEmpty(filePath)) {
            Uri uri = getContentUri(activity, fileUri, filePath);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!filePath.startsWith("http")) {
                        FileUtil.delete(filePath);
                    }
                }
            }).start();

            delete(activity, uri, true, callback);
        } else {
            if (callback != null) callback.onFinish(false);
        }
    }

    public static boolean delete(Activity activity, ArrayList<MediaStoreItem> mediaStoreItems) {
        return delete(activity, mediaStoreItems, false);
    }

    /**
     * Deletes each item through delete(Context, MediaStoreItem) and returns true only if all
     * succeeded; a null or empty list returns false. Failed items are offered to the user in one
     * batch dialog, but only above Android 10 and only when isRequestPermissions is true.
     */
    public static boolean delete(Activity activity, ArrayList<MediaStoreItem> mediaStoreItems, boolean isRequestPermissions) {
        boolean result = false;
        try {
            ArrayList<MediaStoreItem> deleteFailed = new ArrayList<>();
            if (mediaStoreItems != null && mediaStoreItems.size() > 0) {
                for (MediaStoreItem mediaStoreItem : mediaStoreItems) {
                    if (!delete(activity, mediaStoreItem)) {
                        deleteFailed.add(mediaStoreItem);
                    }
                }

                if (deleteFailed.isEmpty()) {
                    result = true;
                } else {
                    if (isRequestPermissions) {
                        ArrayList<Uri> uris = getUris(deleteFailed);
                        if (uris != null && uris.size() > 0) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                for (Uri uri : uris) {
                                    activity.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }

                                ContentResolver resolver = activity.getContentResolver();
                                // createDeleteRequest returns a PendingIntent whose dialog asks
                                // the user to approve deleting all listed Uris at once; its result
                                // arrives under MEDIA_STORE_MULTIPLE_DELETE_REQUEST_CODE.
                                PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver, uris);
                                ActivityCompat.startIntentSenderForResult(activity, pendingIntent.getIntentSender(), MEDIA_STORE_MULTIPLE_DELETE_REQUEST_CODE, null, 0, 0, 0, null);
                            }
                        }
                    }
                }
            }
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies a content Uri to a local path; false when the path is empty or the Uri cannot be
     * opened.
     */
    public static boolean write(Context context, Uri uri, String filePath) {
        boolean success = false;
        if (!TextUtils.isEmpty(filePath)) {
            success = write(getInputStream(context, uri), filePath);
        }
        return success;
    }

    /**
     * Copies the stream into filePath, truncating any existing file, and closes both streams.
     * Returns true only after the whole stream was copied; a failure midway leaves a partial file
     * on disk and returns false.
     */
    public static boolean write(InputStream inputStream, String filePath) {
        boolean success = false;
        if (!TextUtils.isEmpty(filePath) && inputStream != null) {
            File file = new File(filePath);
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                byte[] bytes = new byte[1024];
                int i = 0;
                while ((i = inputStream.read(bytes)) >= 0) {
                    outputStream.write(bytes, 0, i);
                }
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (Exception e) {
                        if (IS_SHOW_LOG) e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                    } catch (Exception e) {
                        if (IS_SHOW_LOG) e.printStackTrace();
                    }

                    try {
                        outputStream.close();
                        outputStream = null;
                    } catch (Exception e) {
                        if (IS_SHOW_LOG) e.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Copies one path to another. Sources starting with http go through their MediaStore row;
     * local sources use FileUtil.copy first and the row second.
     */
    public static boolean write(Context context, String sourcePath, String targetPath) {
        boolean success = false;
        if (!TextUtils.isEmpty(sourcePath) && !TextUtils.isEmpty(targetPath)) {
            if (sourcePath.startsWith("http")) {
                success = write(context, getContentUri(context, sourcePath), targetPath);
            } else {
                success = FileUtil.copy(sourcePath, targetPath);
                if (!success) success = write(context, getContentUri(context, sourcePath), targetPath);
            }
        }
        return success;
    }

    /**
     * The item's Uri is the source first, its path second.
     */
    public static boolean write(Context context, MediaStoreItem mediaStoreItem, String filePath) {
        boolean success = false;
        if (!TextUtils.isEmpty(filePath) && mediaStoreItem != null) {
            success = write(context, mediaStoreItem.getUri(), filePath);
            if (!success) success = write(context, mediaStoreItem.getFilePath(), filePath);
        }
        return success;
    }

    /**
     * Returns the first storage root that holds one of the given paths and that this app cannot
     * write directly, or null when none matches. Roots covered by a stored tree grant are skipped
     * for paths beneath them.
     */
    public static String getOpenDirectory(Context context, ArrayList<String> filePaths) {
        String openDirectory = null;

        ArrayList<String> directoryList = new ArrayList<>();

        //可打开的目录
        String externalStorageDirectory = StorageUtil.getExternalStorageDirectory(context);
        String[] storageDirectories = StorageUtil.getStorageDirectories(context);
        for (String storageDirectory : storageDirectories) {
            LogUtil.d(TAG, "getStorageDirectories: " + storageDirectory);
            File file = new File(storageDirectory);
            String directory = file.getAbsolutePath();
            if (!TextUtils.isEmpty(directory)) {
                // Roots that are writable and accept setWritable are left out; setWritable tries
                // to change the permission bits as a side effect. Below Android 10 the primary
                // storage root is also left out.
                if (file.canWrite() && file.setWritable(true, true)) {
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !directory.equalsIgnoreCase(externalStorageDirectory)) {
                    directoryList.add(directory);
                }
            }
        }

        //已授予权限的地址
        ArrayList<TreeUriItem> treeUriItems = getTreeUri(context);

        // Paths are checked in order and the first path under a listed root decides the answer;
        // each comparison is a plain string prefix test.
        for (String filePath : filePaths) {
            boolean isTreeUriPath = false;

            //跳过已授予权限的地址
            if (treeUriItems != null && treeUriItems.size() > 0) {
                for (TreeUriItem treeUriItem : treeUriItems) {
                    // A path under an already granted tree is not matched against the roots at
                    // all.
                    if (filePath.startsWith(treeUriItem.getDirPath())) {
                        isTreeUriPath = true;
                        break;
                    }
                }
            }

            if (!isTreeUriPath) {
                for (String directory : directoryList) {
                    if (filePath.startsWith(directory)) {
                        openDirectory = directory;
                        break;
                    }
                }
            }

            if (!TextUtils.isEmpty(openDirectory)) break;
        }

        return openDirectory;
    }

    public static void openDirectory(Activity activity) {
        openDirectory(activity, true);
    }

    /**
     * Opens the document-tree picker. On Android 10 and later it starts at the primary volume when
     * showList is false, or at the first removable volume otherwise; with no removable volume, or
     * on older versions, the picker opens at its default location.
     */
    public static void openDirectory(Activity activity, boolean showList) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Labeled block so one break leaves both the loop and the block as soon as a
                // removable volume is found.
                checkStorageVolume:
                {
                    StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
                    if (storageManager != null) {
                        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                        if (!showList) {
                            StorageVolume primaryStorageVolume = storageManager.getPrimaryStorageVolume();
                            intent = primaryStorageVolume.createOpenDocumentTreeIntent();
                            activity.startActivityForResult(intent, OPEN_DOCUMENT_TREE_REQUEST_CODE);
                            return;
                        }
                        for (StorageVolume storageVolume : storageVolumes) {
                            LogUtil.d(TAG, "getDescription: " + storageVolume.getDescription(activity));
                            LogUtil.d(TAG, "getUuid: " + storageVolume.getUuid());
                            LogUtil.d(TAG, "getState: " + storageVolume.getState());
                            LogUtil.d(TAG, "isEmulated: " + storageVolume.isEmulated());
                            LogUtil.d(TAG, "isPrimary: " + storageVolume.isPrimary());
                            LogUtil.d(TAG, "isRemovable: " + storageVolume.isRemovable());
                            if (storageVolume.isRemovable()) {
                                intent = storageVolume.createOpenDocumentTreeIntent();
                                break checkStorageVolume;
                            }
                        }
                    }
                }
            }
            activity.startActivityForResult(intent, OPEN_DOCUMENT_TREE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the volume part of an external storage tree Uri: a tree document id such as
     * ABCD-1234:Movies gives ABCD-1234. Uris of other authorities give an empty string.
     */
    public static String getExternalStorageUUID(Uri uri) {
        String uuid = "";
        if (isExternalStorageDocument(uri)) {
            String documentId = DocumentsContract.getTreeDocumentId(uri);
            String[] splitDocumentId = documentId.split(":");
            uuid = splitDocumentId[0];
        }
        return uuid;
    }

    /**
     * Handles the tree picker result. The grant is stored only when the chosen tree is a storage
     * root itself: its resolved path must equal one of the storage directories, ignoring case, and
     * end with the tree's display name. A stored grant is appended to the JSON list and made
     * persistable with the flags of the result Intent. Other choices show a toast and return
     * false.
     */
    public static boolean addTreeUri(Context context, Intent intent) {
        if (intent != null) {
            Uri treeUri = intent.getData();
            if (treeUri != null) {
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
                // The path is resolved from the tree Uri, and from the DocumentFile's document Uri
                // when the tree Uri gives nothing.
                String treePath = FileUtil.getPath(context, treeUri);

                if (TextUtils.isEmpty(treePath)) {
                    Uri uri = documentFile.getUri();
                    treePath = FileUtil.getPath(context, uri);
                }

                if (documentFile != null) {
                    boolean isAddTreeUri = false;
                    String path = null;
                    String[] storageDirectories = StorageUtil.getStorageDirectories(context);
                    for (String storageDirectory : storageDirectories) {
                        LogUtil.d(TAG, "getStorageDirectories: " + storageDirectory);
                        File file = new File(storageDirectory);
                        path = file.getAbsolutePath();
                        String name = documentFile.getName();
                        // When nothing matches, path ends up holding the last storage directory
                        // checked.
                        if (path.equalsIgnoreCase(treePath) && path.endsWith(name)) {
                            ArrayList<TreeUriItem> treeUriItems = getTreeUri(context);

                            TreeUriItem treeUriItem = new TreeUriItem();
                            treeUriItem.setDirPath(path);
                            treeUriItem.setTreeUri(treeUri.toString());
                            // Entries are appended without looking for an existing one, so
                            // choosing the same root twice stores it twice.
                            treeUriItems.add(treeUriItem);

                            try {
                                Gson gson = new Gson();
                                String json = gson.toJson(treeUriItems);
                                PreferenceUtil.saveString(context, "treeUri", json);
                                isAddTreeUri = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    if (isAddTreeUri) {
                        try {
                            int flags = intent.getFlags();
                            // Only the read and write bits of the result flags are kept, since
                            // takePersistableUriPermission accepts no other flags.
                            int takeFlags = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // True is returned even if taking the permission threw, since the entry is
                        // already saved.
                        return true;
                    } else {
                        final String externalStorageDirectory = StorageUtil.getExternalStorageDirectory(context);
                        // No storage directories at all leaves path null and returns false without
                        // a toast.
                        if (TextUtils.isEmpty(path)) {
                            return false;
                        }
                        boolean isExternalStorageDirectory = path.equalsIgnoreCase(externalStorageDirectory);
                        // Two long toasts posted at 0 and 3000 ms keep the message up about twice
                        // as long; posting to the main looper lets this part run from any thread.
                        for (int j = 0; j < 2; j++) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.toast_msg_external_folder, Toast.LENGTH_LONG).show();
                                }
                            }, j * 3000);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loads the stored tree grants, or an empty list when none are saved or the JSON does not
     * parse. Each call builds a new list, so changes to it are kept only if written back to the
     * preference.
     */
    public static ArrayList<TreeUriItem> getTreeUri(Context context) {
        ArrayList<TreeUriItem> treeUriItems = new ArrayList<>();

        String json = PreferenceUtil.loadString(context, "treeUri");
        if (!TextUtils.isEmpty(json)) {
            try {
                Gson gson = new Gson();
                treeUriItems = gson.fromJson(json, new TypeToken<ArrayList<TreeUriItem>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return treeUriItems;
    }

    /**
     * Releases the persisted permissions behind every stored grant and then clears the stored
     * list. A persisted permission is released when its tree's display name equals the stored
     * tree's, so two trees with the same name are released together.
     */
    public static void removeAllTreeUri(Context context) {
        ArrayList<TreeUriItem> treeUriItems = getTreeUri(context);

        for (TreeUriItem treeUriItem : treeUriItems) {
            try {
                Uri uri = Uri.parse(treeUriItem.getTreeUri());
                if (uri != null) {
                    DocumentFile uriDocumentFile = DocumentFile.fromTreeUri(context, uri);
                    List<UriPermission> persistedUriPermissions = context.getContentResolver().getPersistedUriPermissions();
                    for (UriPermission persistableUriPermission : persistedUriPermissions) {
                        DocumentFile documentFile = DocumentFile.fromTreeUri(context, persistableUriPermission.getUri());
                        if (uriDocumentFile.getName().equals(documentFile.getName())) {
                            context.getContentResolver().releasePersistableUriPermission(persistableUriPermission.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        PreferenceUtil.removeString(context, "treeUri");
    }

    /**
     * Reads the storage root and the stored grants for a single delete; the four-argument form
     * lets a loop pass them in once.
     */
    public static boolean delete(Context context, MediaStoreItem mediaStoreItem) {
        String storageDir = StorageUtil.getExternalStorageDirectory(context);
        ArrayList<TreeUriItem> treeUriItems = getTreeUri(context);
        return delete(context, mediaStoreItem, storageDir, treeUriItems);
    }

    /**
     * Deletes an item by whatever route works, in order: its MediaStore row, the file itself, the
     * row found by path, then the Storage Access Framework through a stored tree grant that covers
     * the path. Returns true when any step reports success.
     */
    public static boolean delete(Context context, MediaStoreItem mediaStoreItem, String storageDir, ArrayList<TreeUriItem> treeUriItems) {
        boolean result = false;

        if (mediaStoreItem != null) {
            try {
                Uri uri = mediaStoreItem.getUri();
                if (uri != null) {
                    if (context.getContentResolver().delete(uri, null, null) > 0) {
                        result = true;
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String filePath = mediaStoreItem.getFilePath();
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                // File steps run only when the path still exists on disk, even if the row delete
                // already succeeded.
                if (file.exists()) {
                    try {
                        // When File.delete returns false, the row found by path is deleted through
                        // the provider instead.
                        if (!file.delete()) {
                            try {
                                Uri contentUri = getContentUri(context, filePath);
                                if (context.getContentResolver().delete(contentUri, null, null) > 0) {
                                    result = true;
                                }
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            result = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The tree route is tried only when every earlier step failed.
                    if (!result) {
                        DocumentFile documentFile = null;

                        Uri treeUri = null;
                        if (treeUriItems != null && treeUriItems.size() > 0) {
                            for (TreeUriItem treeUriItem : treeUriItems) {
                                // The first stored tree whose directory is a prefix of the path is
                                // used, and its directory replaces storageDir as the base for the
                                // relative part.
                                if (filePath.startsWith(treeUriItem.getDirPath())) {
                                    try {
                                        storageDir = treeUriItem.getDirPath();
                                        treeUri = Uri.parse(treeUriItem.getTreeUri());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }

                        if (treeUri != null) {
                            //ドキュメント取得
                            if (IS_SHOW_LOG) LogUtil.d(TAG, "ドキュメント取得:" + treeUri);

                            if (IS_SHOW_LOG) LogUtil.d(TAG, "delete: filePath: " + filePath);
                            try {
                                String externalStorageUUID = getExternalStorageUUID(treeUri);
                                String documentPath = filePath.replace(storageDir, "");
                                // Trace: path /storage/ABCD-1234/Movies/a.mp4 under tree directory
                                // /storage/ABCD-1234 with volume ABCD-1234 gives relative part
                                // /Movies/a.mp4 and document id ABCD-1234:/Movies/a.mp4.
                                String documentId = externalStorageUUID + ":" + documentPath;
                                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                                result = DocumentsContract.deleteDocument(context.getContentResolver(), documentUri);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (!result) {
                                try {
                                    documentFile = DocumentFile.fromTreeUri(context, treeUri);
                                    // The second try walks the tree by name: /Movies/a.mp4 splits
                                    // into an empty segment, Movies and a.mp4; empty segments are
                                    // skipped and each other one moves into the child of that
                                    // name. A segment with no matching child leaves the walk where
                                    // it was.
                                    String[] split = filePath.replace(storageDir, "").split("/");
                                    for (int j = 0; j < split.length; j++) {
                                        String s = split[j];
                                        if (IS_SHOW_LOG)
                                            LogUtil.d(TAG, "delete: s: " + j + "," + s);
                                        if (!TextUtils.isEmpty(s)) {
                                            DocumentFile[] files = documentFile.listFiles();
                                            for (DocumentFile f : files) {
                                                if (s.equals(f.getName())) {
                                                    if (IS_SHOW_LOG)
                                                        LogUtil.d(TAG, "s equals f.getName(): ok.");
                                                    documentFile = f;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Only a file is deleted, so a walk that stopped at a
                                    // directory deletes nothing.
                                    if (documentFile.isFile()) {
                                        result = documentFile.delete();
                                        if (IS_SHOW_LOG) LogUtil.d(TAG, "documentFile.delete(): ok.");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates displayName with mimeType directly inside the tree root and copies the stream into
     * it, closing both streams. Returns false when the tree cannot be opened, creation fails or
     * the copy throws.
     */
    public static boolean write(Context context, InputStream inputStream, String mimeType, String displayName, Uri treeUri) {
        boolean success = false;
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
        if (documentFile != null) {
            if (IS_SHOW_LOG) LogUtil.d(TAG, "write: " + documentFile.getName());
            OutputStream outputStream = null;
            try {
                DocumentFile createFile = documentFile.createFile(mimeType, displayName);
                outputStream = context.getContentResolver().openOutputStream(createFile.getUri());
                byte[] bytes = new byte[1024];
                int i = 0;
                while ((i = inputStream.read(bytes)) >= 0) {
                    outputStream.write(bytes, 0, i);
                }
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (Exception e) {
                        if (IS_SHOW_LOG) e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                    } catch (Exception e) {
                        if (IS_SHOW_LOG) e.printStackTrace();
                    }

                    try {
                        outputStream.close();
                        outputStream = null;
                    } catch (Exception e) {
                        if (IS_SHOW_LOG) e.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Maps the legacy external collection Uris to their primary-volume forms on Android 10 and
     * later and leaves older versions untouched. Matching is by reference to the platform
     * constants, and any other Uri, including a single row Uri, maps to the Downloads collection.
     */
    public static Uri getExternalContentUri(Uri contentUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (contentUri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else if (contentUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else if (contentUri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
                contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else if (contentUri == MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI) {
                contentUri = MediaStore.Images.Thumbnails.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else if (contentUri == MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI) {
                contentUri = MediaStore.Video.Thumbnails.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                contentUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            }
        }
        return contentUri;
    }

    /**
     * Finds the MediaStore row Uri for a path. The collection follows the MIME type of the path's
     * extension: image, video or audio, otherwise Downloads on Android 10 and later and Images
     * below. An extension with no known type searches Images.
     */
    public static Uri getContentUri(Context context, String filePath) {
        Uri uri = null;
        if (!TextUtils.isEmpty(filePath)) {
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String mimeType = FileUtil.getMimeTypeFromUrl(filePath);
            if (!TextUtils.isEmpty(mimeType)) {
                mimeType = mimeType.toLowerCase();
                if (mimeType.startsWith("image")) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if (mimeType.startsWith("video")) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if (mimeType.startsWith("audio")) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    }
                }
            }

            uri = getContentUri(context, contentUri, filePath);
        }
        return uri;
    }

    /**
     * Looks a path up in one collection and returns the row Uri, or null. An exact DATA match
     * wins. Otherwise rows with the same display name are searched, and when more than one exists
     * on Android 10 and later the search narrows to the path's parent folder as RELATIVE_PATH.
     */
    public static Uri getContentUri(Context context, Uri contentUri, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            Cursor cursor = null;
            try {
                //执行查询
                String[] proj = new String[]{MediaStore.Files.FileColumns._ID};
                Uri uri = getExternalContentUri(contentUri);
                // The query runs on the collection mapped by getExternalContentUri, and the
                // returned Uri is built on that same collection.
                cursor = context.getContentResolver().query(uri, proj, MediaStore.Files.FileColumns.DATA + "=? ", new String[]{filePath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int indexId = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    if (indexId > -1) {
                        long id = cursor.getLong(indexId);
                        uri = Uri.withAppendedPath(uri, String.valueOf(id));
                        return uri;
                    }
                } else {
                    String displayName = FileUtil.getFileNameFromUrl(filePath);
                    if (cursor != null) cursor.close();
                    cursor = context.getContentResolver().query(uri, proj, MediaStore.Files.FileColumns.DISPLAY_NAME + "=? ", new String[]{displayName}, null);
                    if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 1) {
                        String mediaPath = filePath;

                        // The parent is worked out as in getContentValues: app files directory and
                        // storage root are stripped, then the leading slash. If
                        // FileUtil.getParentFromUrl yields DCIM/Camera, the narrowed query asks
                        // for RELATIVE_PATH DCIM/Camera/.
                        if (filePath.startsWith("/")) {
                            try {
                                mediaPath = filePath.replace(context.getExternalFilesDir(null).getAbsolutePath(), "");
                            } catch (Exception e) {
                                if (IS_SHOW_LOG) e.printStackTrace();
                            }
                            try {
                                mediaPath = mediaPath.replace(StorageUtil.getExternalStorageDirectory(context), "");
                            } catch (Exception e) {
                                if (IS_SHOW_LOG) e.printStackTrace();
                            }
                        }
                        mediaPath = mediaPath.replaceFirst("^/", "");

                        try {
                            String parent = FileUtil.getParentFromUrl(mediaPath);
                            if (!TextUtils.isEmpty(parent)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // RELATIVE_PATH exists only from Q on. Below Q the ambiguous
                                    // name cursor is used, which picks its first row.
                                    // MediaStore keeps RELATIVE_PATH with a trailing "/".
                                    Cursor nameCursor = cursor;
                                    cursor = context.getContentResolver().query(uri, proj, MediaStore.Files.FileColumns.DISPLAY_NAME + "=? AND " + MediaStore.Files.FileColumns.RELATIVE_PATH + "=? ", new String[]{displayName, parent + "/"}, null);
                                    nameCursor.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Also reached when exactly one row has the display name; that row is taken even
                // if its folder differs from the path's.
                if (cursor != null && cursor.moveToFirst()) {
                    int indexId = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    if (indexId > -1) {
                        long id = cursor.getLong(indexId);
                        uri = Uri.withAppendedPath(uri, String.valueOf(id));
                        return uri;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // null covers no match, an empty path and a query that threw.
        return null;
    }

    /**
     * Turns a document or content Uri into a MediaStore row Uri in the matching primary-volume
     * collection. Downloads documents use their numeric id, media documents their type and id
     * pair, plain content Uris are queried directly, and any other form returns null.
     */
    public static Uri getContentUri(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // Ids starting with raw: are not numeric and are not converted; they fall through
                // to null, as does any id that does not parse as a number.
                if (!TextUtils.isEmpty(id) && !id.startsWith("raw:")) {
                    try {
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                        return getDataColumn(context, contentUri, null, null);
                    } catch (Exception e) {
                        if (IS_SHOW_LOG) e.printStackTrace();
                    }
                }
            } else if (isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // A media document id is a type and a row id joined by a colon: image:42 searches
                // the Images collection for _ID 42.
                String[] split = docId.split(":");
                String type = split[0];

                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    }
                }
                String selection = MediaStore.Files.FileColumns._ID + "=?";
                String[] selectionArgs = new String[]{split[1]};
                contentUri = getExternalContentUri(contentUri);
                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * Queries the Uri for _ID and MIME type, chooses the collection from the MIME prefix with
     * Images when unknown, and returns that collection on the primary volume plus the id. A row
     * with video/mp4 and id 17 becomes the video collection followed by /17. No rows gives null;
     * without an _ID column the queried Uri comes back unchanged.
     */
    private static Uri getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = null;
        String column = MediaStore.Files.FileColumns._ID;
        String mimeTypeColumn = MediaStore.Files.FileColumns.MIME_TYPE;
        String[] projection = new String[]{column, mimeTypeColumn};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int mimeIndex = cursor.getColumnIndex(mimeTypeColumn);
                if (mimeIndex > -1) {
                    String mime = cursor.getString(mimeIndex);
                    if (!TextUtils.isEmpty(mime)) {
                        mime = mime.toLowerCase();
                        if (mime.startsWith("image")) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if (mime.startsWith("video")) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if (mime.startsWith("audio")) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                            }
                        }
                    }
                }

                int columnIndex = cursor.getColumnIndex(column);
                if (columnIndex > -1) {
                    long id = cursor.getLong(columnIndex);
                    uri = Uri.withAppendedPath(getExternalContentUri(contentUri), String.valueOf(id));
                }
                return uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Authorities of the platform's external storage, downloads and media document providers, used
     * to tell the document kinds apart.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Opens a read-only descriptor, or returns null for a null Uri or a missing file. The caller
     * owns the descriptor and must close it.
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;

        if (uri != null) {
            try {
                ContentResolver contentResolver = context.getContentResolver();

                /*
                 * r 	Opens the file for reading only.
                 * w 	Opens the file for writing only.
                 * wa 	Opens the file for writing and appending.
                 * rw 	Opens the file for reading and writing.
                 * rwt 	Opens the file for reading and writing, truncating any existing file.
                 */
                parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return parcelFileDescriptor;
    }

    /**
     * The path form goes only through the MediaStore row found for the path, never the file
     * directly; no row means null.
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(Context context, String filePath) {
        ParcelFileDescriptor parcelFileDescriptor = null;

        if (!TextUtils.isEmpty(filePath)) {
            parcelFileDescriptor = getParcelFileDescriptor(context, getContentUri(context, filePath));
        }
        return parcelFileDescriptor;
    }

    /**
     * Uri first, then the MediaStore row found for the item's path.
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(Context context, MediaStoreItem mediaStoreItem) {
        ParcelFileDescriptor parcelFileDescriptor = null;

        if (mediaStoreItem != null) {
            Uri uri = mediaStoreItem.getUri();
            if (uri != null) {
                parcelFileDescriptor = getParcelFileDescriptor(context, uri);
            }

            if (parcelFileDescriptor == null) {
                parcelFileDescriptor = getParcelFileDescriptor(context, mediaStoreItem.getFilePath());
            }
        }

        return parcelFileDescriptor;
    }

    /**
     * Returns a raw file descriptor number for the Uri, or -1. detachFd hands ownership to the
     * caller, so the close below does not close the number and the caller must close it.
     */
    public static int detachFd(Context context, Uri uri) {
        int fd = -1;

        if (uri != null) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = getParcelFileDescriptor(context, uri);
                if (parcelFileDescriptor != null) {
                    fd = parcelFileDescriptor.detachFd();
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fd;
    }

    /**
     * Path form of detachFd, opened through the MediaStore row for the path; -1 when there is
     * none.
     */
    public static int detachFd(Context context, String filePath) {
        int fd = -1;

        if (!TextUtils.isEmpty(filePath)) {
            ParcelFileDescriptor parcelFileDescriptor = getParcelFileDescriptor(context, filePath);
            if (parcelFileDescriptor != null) {
                fd = parcelFileDescriptor.detachFd();
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fd;
    }

    public static int detachFd(Context context, MediaStoreItem mediaStoreItem) {
        int fd = -1;
        if (mediaStoreItem != null) {
            Uri uri = mediaStoreItem.getUri();
            if (uri != null) {
                fd = detachFd(context, uri);
            }
            if (fd == -1) {
                fd = detachFd(context, mediaStoreItem.getFilePath());
            }
        }
        return fd;
    }

    public static InputStream getInputStream(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            if (uri != null) {
                inputStream = context.getContentResolver().openInputStream(uri);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Opens a local path directly. If the file is not found, FileUtil.getProcPath may supply
     * another path to try; paths starting with http and anything that still fails go through the
     * MediaStore row for the path.
     */
    public static InputStream getInputStream(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        InputStream inputStream = null;

        try {
            if (!filePath.startsWith("http")) {
                File file = new File(filePath);
                inputStream = new FileInputStream(file);
                return inputStream;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            String procPath = FileUtil.getProcPath(context, filePath);
            if (!TextUtils.isEmpty(procPath)) {
                File file = null;
                try {
                    file = new File(procPath);
                    inputStream = new FileInputStream(file);
                    return inputStream;
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns null when no row matches or the row cannot be opened.
        inputStream = getInputStream(context, getContentUri(context, filePath));
        return inputStream;
    }

    /**
     * Uri stream first, path stream second; the caller closes the result.
     */
    public static InputStream getInputStream(Context context, MediaStoreItem mediaStoreItem) {
        InputStream inputStream = null;
        if (mediaStoreItem != null) {
            inputStream = getInputStream(context, mediaStoreItem.getUri());
            if (inputStream == null) {
                inputStream = getInputStream(context, mediaStoreItem.getFilePath());
            }
        }
        return inputStream;
    }

    /**
     * Compresses the bitmap at quality 100 into memory and returns a stream over the bytes, or
     * null if compress throws; lossless formats such as PNG ignore the quality value.
     */
    public static InputStream getInputStream(Bitmap bitmap, Bitmap.CompressFormat format) {
        InputStream inputStream = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(format, 100, baos);
            byte[] bytes = baos.toByteArray();
            inputStream = new ByteArrayInputStream(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Opens the Uri for writing. When the row belongs to another app on Android 10 and later, the
     * consent dialog is launched under MEDIA_STORE_OUTPUT_REQUEST_CODE and null is returned, so
     * the caller has to try again after the result.
     */
    public static OutputStream getOutputStream(Activity activity, Uri uri) {
        OutputStream outputStream = null;

        try {
            outputStream = activity.getContentResolver().openOutputStream(uri);
            return outputStream;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (e instanceof RecoverableSecurityException) {
                    RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
                    try {
                        ActivityCompat.startIntentSenderForResult(activity, recoverableSecurityException.getUserAction().getActionIntent().getIntentSender(), MEDIA_STORE_OUTPUT_REQUEST_CODE, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputStream;
    }

    /**
     * Returns a ByteArrayOutputStream already filled with the bitmap compressed at quality 100;
     * the bytes are read back with toByteArray after a cast.
     */
    public static OutputStream getOutputStream(Bitmap bitmap, Bitmap.CompressFormat format) {
        OutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            bitmap.compress(format, 100, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputStream;
    }

    /**
     * Reads only the image bounds, trying a file descriptor first and a stream second, then one
     * more stream read while the size is still 0 by 0. A null Uri gives 0 by 0.
     */
    public static Point getImageSize(Context context, Uri uri) {
        Point size = new Point();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (uri != null) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = getParcelFileDescriptor(context, uri);
                if (parcelFileDescriptor != null) {
                    BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
                    parcelFileDescriptor.close();
                } else {
                    InputStream inputStream = getInputStream(context, uri);
                    BitmapFactory.decodeStream(inputStream, null, options);
                    if (inputStream != null) inputStream.close();
                }
                size.x = options.outWidth;
                size.y = options.outHeight;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (size.equals(0, 0) && uri != null) {
            try {
                InputStream inputStream = getInputStream(context, uri);
                BitmapFactory.decodeStream(inputStream, null, options);
                size.x = options.outWidth;
                size.y = options.outHeight;
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        options.inJustDecodeBounds = false;
        return size;
    }

    /**
     * The path form reads bounds straight from the file unless the path starts with http; a 0 by 0
     * result retries through the MediaStore row.
     */
    public static Point getImageSize(Context context, String filePath) {
        Point size = new Point();

        try {
            if (!TextUtils.isEmpty(filePath)) {
                if (!filePath.startsWith("http")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    size.x = options.outWidth;
                    size.y = options.outHeight;
                    options.inJustDecodeBounds = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (size.equals(0, 0)) {
            size = getImageSize(context, getContentUri(context, filePath));
        }

        return size;
    }

    public static Point getImageSize(Context context, MediaStoreItem mediaStoreItem) {
        Point size = new Point();
        if (mediaStoreItem != null) {
            try {
                size = getImageSize(context, mediaStoreItem.getUri());
                if (size.equals(0, 0)) {
                    size = getImageSize(context, mediaStoreItem.getFilePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    public static int getOrientation(Context context, Uri uri) throws NullPointerException {
        if (uri != null) {
            String uriString = uri.toString();
            try {
                if (!TextUtils.isEmpty(uriString)) {
                    InputStream inputStream = null;

                    // A file Uri is read through its path, so uriString holds the path afterwards
                    // and the content check below does not match it.
                    if (uriString.startsWith("file://")) {
                        uriString = uri.getPath();
                        inputStream = getInputStream(context, uriString);
                    }

                    if (uriString.startsWith("content://")) {
                        inputStream = getInputStream(context, uri);
                    }

                    if (inputStream != null) {
                        ExifInterface exif = new ExifInterface(inputStream);
                        inputStream.close();
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // Mirrored and transposed EXIF values are not listed and map to 0, as does
                        // a missing tag.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                return 90;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                return 180;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                return 270;
                            default:
                                return 0;
                        }
                    } else {
                        throw new NullPointerException("Uri inputStream is null...");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static int getOrientation(Context context, String filePath) {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                int orientation = ExifInterface.ORIENTATION_NORMAL;

                try {
                    ExifInterface exif = new ExifInterface(filePath);

                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (Exception e) {
                    e.printStackTrace();

                    Uri uri = getContentUri(context, filePath);
                    if (uri == null) {
                        uri = Uri.parse("file://" + filePath);
                    }
                    return getOrientation(context, uri);
                }

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uri first; any exception from it, including its NullPointerException, moves on to the path.
     * A 0 from the Uri is returned without trying the path.
     */
    public static int getOrientation(Context context, MediaStoreItem mediaStoreItem) {
        int orientation = 0;

        if (mediaStoreItem != null) {
            try {
                Uri uri = mediaStoreItem.getUri();
                if (uri != null) {
                    try {
                        return getOrientation(context, uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                orientation = getOrientation(context, mediaStoreItem.getFilePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return orientation;
    }

    public static String getCodec(Context context, Uri uri) {
        return getCodec(context, uri, false);
    }

    /**
     * Names a device encoder supporting the media's MIME type, or returns an empty string. The
     * retriever's MIME type is tried first; when that gives nothing, the first extractor track of
     * the wanted kind is used. With isAudio set, a MIME type containing video is rejected so the
     * track search looks for audio.
     */
    public static String getCodec(Context context, Uri uri, boolean isAudio) {
        String videoCodec = "";

        if (uri != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (!TextUtils.isEmpty(mimeType)) {
                    MediaCodecInfo mediaCodecInfo = getCodecInfo(mimeType);
                    if (mediaCodecInfo != null) {
                        videoCodec = mediaCodecInfo.getName();
                    }

                    if (isAudio) {
                        boolean isVideo = mimeType.toLowerCase().contains("video");
                        if (isVideo) {
                            videoCodec = "";
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (TextUtils.isEmpty(videoCodec)) {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(context, uri, null);

                    String mimeType = MediaStoreUtil.getMimeTypeFromUrl(context, uri);
                    String media = "video";
                    // The wanted kind is audio when isAudio is set or the Uri's extension maps to
                    // an audio type, otherwise video; a track matches when its MIME contains that
                    // word.
                    if (!TextUtils.isEmpty(mimeType) && (isAudio || mimeType.toLowerCase().contains("audio"))) {
                        media = "audio";
                    }

                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (TextUtils.isEmpty(mimeType)) continue;
                        if (mimeType.toLowerCase().contains(media)) {
                            MediaCodecInfo mediaCodecInfo = getCodecInfo(mimeType);
                            if (mediaCodecInfo != null) {
                                videoCodec = mediaCodecInfo.getName();
                            }
                            break;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }
        }

        if (TextUtils.isEmpty(videoCodec)) {
            videoCodec = "";
        }
        return videoCodec;
    }

    public static String getCodec(Context context, String filePath) {
        return getCodec(context, filePath, false);
    }

    /**
     * Path form of getCodec with the same two steps, then the MediaStore row when both find
     * nothing.
     */
    public static String getCodec(Context context, String filePath, boolean isAudio) {
        String videoCodec = "";

        if (!TextUtils.isEmpty(filePath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (!TextUtils.isEmpty(mimeType)) {
                    MediaCodecInfo mediaCodecInfo = getCodecInfo(mimeType);
                    if (mediaCodecInfo != null) {
                        videoCodec = mediaCodecInfo.getName();
                    }

                    if (isAudio) {
                        boolean isVideo = mimeType.toLowerCase().contains("video");
                        if (isVideo) {
                            videoCodec = "";
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (TextUtils.isEmpty(videoCodec)) {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(filePath);

                    String mimeType = FileUtil.getMimeTypeFromUrl(filePath);
                    String media = "video";
                    if (!TextUtils.isEmpty(mimeType) && (isAudio || mimeType.toLowerCase().contains("audio"))) {
                        media = "audio";
                    }

                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (TextUtils.isEmpty(mimeType)) continue;
                        if (mimeType.toLowerCase().contains(media)) {
                            MediaCodecInfo mediaCodecInfo = getCodecInfo(mimeType);
                            if (mediaCodecInfo != null) {
                                videoCodec = mediaCodecInfo.getName();
                            }
                            break;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }
        }

        if (TextUtils.isEmpty(videoCodec)) {
            videoCodec = getCodec(context, getContentUri(context, filePath), isAudio);
        }
        return videoCodec;
    }

    public static String getCodec(Context context, MediaStoreItem mediaStoreItem) {
        return getCodec(context, mediaStoreItem, false);
    }

    /**
     * Uri first, path second, with the same isAudio rule.
     */
    public static String getCodec(Context context, MediaStoreItem mediaStoreItem, boolean isAudio) {
        String videoCodec = "";

        if (mediaStoreItem != null) {
            videoCodec = getCodec(context, mediaStoreItem.getUri(), isAudio);
            if (TextUtils.isEmpty(videoCodec)) {
                videoCodec = getCodec(context, mediaStoreItem.getFilePath(), isAudio);
            }
        }

        return videoCodec;
    }

    /**
     * Returns the first encoder whose supported types include the MIME type, ignoring case, or
     * null. Decoders are never returned. The static MediaCodecList API is searched first, and
     * MediaCodecListHelper second when the first search throws or finds nothing.
     */
    public static MediaCodecInfo getCodecInfo(String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            try {
                int numCodecs = MediaCodecList.getCodecCount();
                for (int i = 0; i < numCodecs; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    if (codecInfo.isEncoder()) {
                        String[] types = codecInfo.getSupportedTypes();
                        for (int j = 0; j < types.length; j++) {
                            if (types[j].equalsIgnoreCase(mimeType)) {
                                return codecInfo;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                MediaCodecListHelper mediaCodecListHelper = new MediaCodecListHelper();
                for (MediaCodecInfo codecInfo : mediaCodecListHelper) {
                    if (codecInfo.isEncoder()) {
                        String[] types = codecInfo.getSupportedTypes();
                        for (int j = 0; j < types.length; j++) {
                            if (types[j].equalsIgnoreCase(mimeType)) {
                                return codecInfo;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the duration in milliseconds, or 0. It asks MediaPlayer first, then the retriever's
     * duration metadata, then the first extractor track of the wanted kind, stopping at the first
     * non-zero answer.
     */
    public static long getDuration(Context context, Uri uri) {
        long durationMs = 0;

        if (uri != null) {
            // MediaPlayer.create returns null when it cannot prepare the Uri; the exception from
            // using it is caught and the next source is tried.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, uri);
            try {
                durationMs = mediaPlayer.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mediaPlayer != null) mediaPlayer.release();
            }

            if (durationMs == 0) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (!TextUtils.isEmpty(duration)) durationMs = Long.parseLong(duration);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (durationMs == 0) {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(context, uri, null);
                    String mimeType = MediaStoreUtil.getMimeTypeFromUrl(context, uri);
                    String media = "video";
                    if (!TextUtils.isEmpty(mimeType)) {
                        boolean isAudio = mimeType.toLowerCase().contains("audio");
                        if (isAudio) media = "audio";
                    }

                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (TextUtils.isEmpty(mimeType)) continue;
                        mimeType = mimeType.toLowerCase();
                        if (mimeType.startsWith(media)) {
                            if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                                // KEY_DURATION is in microseconds: 12345678 becomes 12345.678 and
                                // rounds to 12346 ms.
                                double duration = mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000.0;
                                durationMs = Math.round(duration);
                                break;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }
        }

        return durationMs;
    }

    /**
     * The path form tries the extractor first, then MediaPlayer, then the retriever; this order
     * differs from the Uri form.
     */
    public static long getDuration(Context context, String filePath) {
        long durationMs = 0;

        if (!TextUtils.isEmpty(filePath)) {
            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(filePath);
                String mimeType = FileUtil.getMimeTypeFromUrl(filePath);
                String media = "video";
                if (!TextUtils.isEmpty(mimeType)) {
                    boolean isAudio = mimeType.toLowerCase().contains("audio");
                    if (isAudio) media = "audio";
                }

                for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                    MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                    mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                    if (TextUtils.isEmpty(mimeType)) continue;
                    mimeType = mimeType.toLowerCase();
                    if (mimeType.startsWith(media)) {
                        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                            double duration = mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000.0;
                            durationMs = Math.round(duration);
                            break;
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaExtractor.release();
            }

            if (durationMs == 0) {
                MediaPlayer mediaPlayer = null;
                try {
                    Uri uri = null;
                    if (filePath.startsWith("http")) {
                        uri = Uri.parse(filePath);
                    } else {
                        uri = Uri.fromFile(new File(filePath));
                    }
                    if (uri != null) {
                        mediaPlayer = MediaPlayer.create(context, uri);
                        durationMs = mediaPlayer.getDuration();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mediaPlayer != null) mediaPlayer.release();
                }
            }

            if (durationMs == 0) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePath);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (!TextUtils.isEmpty(duration)) durationMs = Long.parseLong(duration);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return durationMs;
    }

    /**
     * Uri first; a 0 from it retries by path.
     */
    public static long getDuration(Context context, MediaStoreItem mediaStoreItem) {
        long durationMs = 0;

        if (mediaStoreItem != null) {
            durationMs = getDuration(context, mediaStoreItem.getUri());
            if (durationMs == 0) durationMs = getDuration(context, mediaStoreItem.getFilePath());
        }

        return durationMs;
    }

    /**
     * Returns the displayed width and height of a video, swapping the stored sides when the
     * rotation is an odd multiple of 90. It tries retriever metadata, then the video track format,
     * then a prepared MediaPlayer; sides stay 0 when all fail.
     */
    public static Point getVideoSize(Context context, Uri uri) {
        Point videoSize = new Point();

        if (uri != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);

                String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                videoSize.x = Integer.parseInt(widthString);
                videoSize.y = Integer.parseInt(heightString);
                if (rotationString != null) {
                    // rotation / 90 % 2 is 1 for 90 and 270 and 0 for 0 and 180, so a 1920x1080
                    // video with rotation 90 reports 1080x1920. A missing width or height makes
                    // parseInt throw, and the next source is tried.
                    int videoRotation = Integer.parseInt(rotationString) / 90 % 2;
                    if (videoRotation == 1) {
                        //Height
                        videoSize.x = Integer.parseInt(heightString);
                        //Width
                        videoSize.y = Integer.parseInt(widthString);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (videoSize.x <= 0 || videoSize.y <= 0) {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(context, uri, null);

                    int videoWidth = 0;
                    int videoHeight = 0;
                    int videoRotation = 0;
                    // Every video track is visited and the last one's values win for each key it
                    // carries.
                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (TextUtils.isEmpty(mimeType)) continue;
                        if (mimeType.toLowerCase().contains("video")) {
                            if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                                videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                                videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                                // KEY_ROTATION is read only from Android 6.0, the API level that
                                // added it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    videoRotation = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
                                }
                            }
                        }
                    }
                    videoSize.x = videoWidth;
                    videoSize.y = videoHeight;
                    int videoRotationVal = videoRotation / 90 % 2;
                    if (videoRotationVal == 1) {
                        //Height
                        videoSize.x = videoHeight;
                        //Width
                        videoSize.y = videoWidth;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }

            if (videoSize.x <= 0 || videoSize.y <= 0) {
                // MediaPlayer reports video dimensions only after a synchronous prepare; it is
                // released whether or not that worked.
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.prepare();
                    videoSize.x = mediaPlayer.getVideoWidth();
                    videoSize.y = mediaPlayer.getVideoHeight();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaPlayer.release();
                }

                if (videoSize.x > 0 && videoSize.y > 0) {
                }
            }
        }
        return videoSize;
    }

    /**
     * Path form with the same steps, plus the MediaStore row between the extractor and
     * MediaPlayer.
     */
    public static Point getVideoSize(Context context, String filePath) {
        Point videoSize = new Point();

        if (!TextUtils.isEmpty(filePath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);

                String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                videoSize.x = Integer.parseInt(widthString);
                videoSize.y = Integer.parseInt(heightString);
                if (rotationString != null) {
                    int videoRotation = Integer.parseInt(rotationString) / 90 % 2;
                    if (videoRotation == 1) {
                        //Height
                        videoSize.x = Integer.parseInt(heightString);
                        //Width
                        videoSize.y = Integer.parseInt(widthString);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (videoSize.x <= 0 || videoSize.y <= 0) {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(filePath);

                    int videoWidth = 0;
                    int videoHeight = 0;
                    int videoRotation = 0;
                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (TextUtils.isEmpty(mimeType)) continue;
                        if (mimeType.toLowerCase().contains("video")) {
                            if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                                videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                                videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    videoRotation = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
                                }
                            }
                        }
                    }
                    videoSize.x = videoWidth;
                    videoSize.y = videoHeight;
                    int videoRotationVal = videoRotation / 90 % 2;
                    if (videoRotationVal == 1) {
                        //Height
                        videoSize.x = videoHeight;
                        //Width
                        videoSize.y = videoWidth;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }

            if (videoSize.x <= 0 || videoSize.y <= 0) {
                // The Uri form runs its own MediaPlayer step, so MediaPlayer may be tried twice
                // for one path.
                videoSize = getVideoSize(context, getContentUri(context, filePath));
            }

            if (videoSize.x <= 0 || videoSize.y <= 0) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                    videoSize.x = mediaPlayer.getVideoWidth();
                    videoSize.y = mediaPlayer.getVideoHeight();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaPlayer.release();
                }

                if (videoSize.x > 0 && videoSize.y > 0) {
                }
            }
        }
        return videoSize;
    }

    /**
     * Uri first; only a 0 by 0 result retries by path, so a result with one non-zero side is
     * returned as is.
     */
    public static Point getVideoSize(Context context, MediaStoreItem mediaStoreItem) {
        Point videoSize = new Point();

        if (mediaStoreItem != null) {
            videoSize = getVideoSize(context, mediaStoreItem.getUri());
            if (videoSize.equals(0, 0)) videoSize = getVideoSize(context, mediaStoreItem.getFilePath());
        }

        return videoSize;
    }

    /**
     * True for rotations of 90 and 270 degrees, which swap width and height.
     */
    public static boolean isVideoRotated(Context context, Uri uri) {
        if (uri != null) {
            int videoRotation = getVideoRotation(context, uri) / 90 % 2;
            return videoRotation == 1;
        }
        return false;
    }

    public static boolean isVideoRotated(Context context, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            int videoRotation = getVideoRotation(context, filePath) / 90 % 2;
            return videoRotation == 1;
        }
        return false;
    }

    /**
     * The path is checked only when the Uri reports no rotation.
     */
    public static boolean isVideoRotated(Context context, MediaStoreItem mediaStoreItem) {
        boolean isVideoRotated = false;

        if (mediaStoreItem != null) {
            isVideoRotated = isVideoRotated(context, mediaStoreItem.getUri());
            if (!isVideoRotated) isVideoRotated = isVideoRotated(context, mediaStoreItem.getFilePath());
        }

        return isVideoRotated;
    }

    /**
     * Returns rotation in degrees from the retriever, then the extractor, defaulting to 0; an
     * unparsable value also gives 0.
     */
    public static int getVideoRotation(Context context, Uri uri) {
        int rotation = 0;

        String rotationString = "";
        if (uri != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (TextUtils.isEmpty(rotationString)) {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(context, uri, null);

                    int trackSize = mediaExtractor.getTrackCount();
                    for (int i = 0; i < trackSize; i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (!TextUtils.isEmpty(mimeType)) {
                            if (mimeType.toLowerCase().contains("video")) {
                                if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                                    // The loop stops at the first video track that has the key,
                                    // even below Android 6.0 where the value is not read.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        rotationString = String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_ROTATION));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }
        }

        if (TextUtils.isEmpty(rotationString)) rotationString = "0";
        try {
            rotation = Integer.parseInt(rotationString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotation;
    }

    /**
     * Path form. When neither retriever nor extractor gives a value, the rotation of the
     * MediaStore row is used.
     */
    public static int getVideoRotation(Context context, String filePath) {
        int rotation = 0;

        String rotationString = "";
        if (!TextUtils.isEmpty(filePath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (TextUtils.isEmpty(rotationString)) {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(filePath);

                    int trackSize = mediaExtractor.getTrackCount();
                    for (int i = 0; i < trackSize; i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (!TextUtils.isEmpty(mimeType)) {
                            if (mimeType.toLowerCase().contains("video")) {
                                if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        rotationString = String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_ROTATION));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }
        }

        // rotationString is still empty here, so the next line turns the row's answer into the
        // string parsed below.
        if (TextUtils.isEmpty(rotationString)) rotation = getVideoRotation(context, getContentUri(context, filePath));

        if (TextUtils.isEmpty(rotationString)) rotationString = String.valueOf(rotation);
        try {
            rotation = Integer.parseInt(rotationString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotation;
    }

    /**
     * A rotation of 0 from the Uri retries by path.
     */
    public static int getVideoRotation(Context context, MediaStoreItem mediaStoreItem) {
        int rotation = 0;
        if (mediaStoreItem != null) {
            rotation = getVideoRotation(context, mediaStoreItem.getUri());
            if (rotation == 0) rotation = getVideoRotation(context, mediaStoreItem.getFilePath());
        }
        return rotation;
    }

    /**
     * Frames per second as a float string such as "30.0". It tries the track frame rate, then
     * "capture-rate", then the retriever's capture frame rate. On API level 28 and later it
     * finally divides the video frame count by the duration in seconds. It defaults to "30" when
     * all are empty or the value does not parse.
     */
    public static String getVideoFPS(Context context, Uri uri) {
        String fps = "";

        if (uri != null) {
            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(context, uri, null);

                int trackSize = mediaExtractor.getTrackCount();
                for (int i = 0; i < trackSize; i++) {
                    MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                    String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                    if (!TextUtils.isEmpty(mimeType)) {
                        if (mimeType.toLowerCase().contains("video")) {
                            if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                fps = String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                                break;
                            }
                        }
                    }
                }

                // capture-rate has no MediaFormat constant and is checked only when no video track
                // had KEY_FRAME_RATE.
                if (TextUtils.isEmpty(fps)) {
                    for (int i = 0; i < trackSize; i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (!TextUtils.isEmpty(mimeType)) {
                            if (mimeType.toLowerCase().contains("video")) {
                                if (mediaFormat.containsKey("capture-rate")) {
                                    fps = String.valueOf(mediaFormat.getInteger("capture-rate"));
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaExtractor.release();
            }

            if (TextUtils.isEmpty(fps)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fps = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                    }

                    if (TextUtils.isEmpty(fps)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // A frame count is no rate: it is divided by the duration in seconds.
                            // A missing value throws here and leaves fps empty.
                            float frameCount = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
                            long durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            // Example: 900 frames over 30000 ms give 900 times 1000 divided by
                            // 30000, which is 30.0.
                            if (durationMs > 0) fps = String.valueOf(frameCount * 1000 / durationMs);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Any found value is normalized through Float.parseFloat, so 30 becomes 30.0, while the
        // default stays the plain string 30.
        if (TextUtils.isEmpty(fps)) {
            fps = "30";
        } else {
            try {
                fps = String.valueOf(Float.parseFloat(fps));
            } catch (Exception e) {
                e.printStackTrace();
                fps = "30";
            }
        }
        return fps;
    }

    /**
     * Path form in the same order; when all steps find nothing it returns the Uri form's answer
     * for the MediaStore row, which is at worst the default 30.
     */
    public static String getVideoFPS(Context context, String filePath) {
        String fps = "";

        if (!TextUtils.isEmpty(filePath)) {
            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(filePath);

                int trackSize = mediaExtractor.getTrackCount();
                for (int i = 0; i < trackSize; i++) {
                    MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                    String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                    if (!TextUtils.isEmpty(mimeType)) {
                        if (mimeType.toLowerCase().contains("video")) {
                            if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                fps = String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                                break;
                            }
                        }
                    }
                }

                if (TextUtils.isEmpty(fps)) {
                    for (int i = 0; i < trackSize; i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (!TextUtils.isEmpty(mimeType)) {
                            if (mimeType.toLowerCase().contains("video")) {
                                if (mediaFormat.containsKey("capture-rate")) {
                                    fps = String.valueOf(mediaFormat.getInteger("capture-rate"));
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaExtractor.release();
            }

            if (TextUtils.isEmpty(fps)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePath);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fps = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                    }

                    if (TextUtils.isEmpty(fps)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // A frame count is no rate: it is divided by the duration in seconds.
                            // A missing value throws here and leaves fps empty.
                            float frameCount = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
                            long durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            if (durationMs > 0) fps = String.valueOf(frameCount * 1000 / durationMs);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (TextUtils.isEmpty(fps)) {
            fps = getVideoFPS(context, getContentUri(context, filePath));
        } else {
            try {
                fps = String.valueOf(Float.parseFloat(fps));
            } catch (Exception e) {
                e.printStackTrace();
                fps = "30";
            }
        }
        return fps;
    }

    /**
     * Returns whether the media has an audio track. The retriever's has-audio metadata decides
     * when it can be read: an empty value means false and anything other than no means true. If
     * the retriever throws, the extractor decides by looking for a track whose MIME contains
     * audio. A null Uri returns true.
     */
    public static boolean hasAudio(Context context, Uri uri) {
        boolean hasAudio = true;

        if (uri != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                String hasAudioMetadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                if (TextUtils.isEmpty(hasAudioMetadata)) {
                    return false;
                }
                return !hasAudioMetadata.trim().toLowerCase(Locale.US).equals("no");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(context, uri, null);
                int trackSize = mediaExtractor.getTrackCount();
                for (int i = 0; i < trackSize; i++) {
                    MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                    String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                    if (!TextUtils.isEmpty(mimeType)) {
                        if (mimeType.toLowerCase().contains("audio")) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaExtractor.release();
            }

            // Reached only when the extractor threw as well.
            hasAudio = false;
        }

        return hasAudio;
    }

    /**
     * Path form with the same two steps; if both throw, the MediaStore row decides, and a path
     * without a row reports true because the Uri form treats null as true. An empty path also
     * returns true.
     */
    public static boolean hasAudio(Context context, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                String hasAudioMetadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                if (TextUtils.isEmpty(hasAudioMetadata)) {
                    return false;
                }
                return !hasAudioMetadata.trim().toLowerCase(Locale.US).equals("no");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(filePath);
                int trackSize = mediaExtractor.getTrackCount();
                for (int i = 0; i < trackSize; i++) {
                    MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                    String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                    if (!TextUtils.isEmpty(mimeType)) {
                        if (mimeType.toLowerCase().contains("audio")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaExtractor.release();
            }

            return hasAudio(context, getContentUri(context, filePath));
        }
        return true;
    }

    /**
     * Returns the bitrate in bits per second as a string, from the retriever or else from the
     * first matching track's KEY_BIT_RATE, or an empty string.
     */
    public static String getBitrate(Context context, Uri uri) {
        String bitrate = "";

        if (uri != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (TextUtils.isEmpty(bitrate)) {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(context, uri, null);

                    String mimeType = MediaStoreUtil.getMimeTypeFromUrl(context, uri);
                    String media = "video";
                    if (!TextUtils.isEmpty(mimeType)) {
                        boolean isAudio = mimeType.toLowerCase().contains("audio");
                        if (isAudio) media = "audio";
                    }

                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (mimeType.toLowerCase().contains(media)) {
                            if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                bitrate = String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }
        }

        if (TextUtils.isEmpty(bitrate)) {
            bitrate = "";
        }
        return bitrate;
    }

    /**
     * Path form with the MediaStore row as the last resort.
     */
    public static String getBitrate(Context context, String filePath) {
        String bitrate = "";

        if (!TextUtils.isEmpty(filePath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (TextUtils.isEmpty(bitrate)) {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(filePath);

                    String mimeType = FileUtil.getMimeTypeFromUrl(filePath);
                    String media = "video";
                    if (!TextUtils.isEmpty(mimeType)) {
                        boolean isAudio = mimeType.toLowerCase().contains("audio");
                        if (isAudio) media = "audio";
                    }

                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (mimeType.toLowerCase().contains(media)) {
                            if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                bitrate = String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }
        }

        if (TextUtils.isEmpty(bitrate)) {
            bitrate = getBitrate(context, getContentUri(context, filePath));
        }
        return bitrate;
    }

    public static String getBitrate(Context context, MediaStoreItem mediaStoreItem) {
        String bitrate = "";
        if (mediaStoreItem != null) {
            bitrate = getBitrate(context, mediaStoreItem.getUri());
            if (TextUtils.isEmpty(bitrate)) {
                bitrate = getBitrate(context, mediaStoreItem.getFilePath());
            }
        }
        return bitrate;
    }

    /**
     * Returns an extension for a Uri without the dot. The provider's MIME type is mapped through
     * MimeTypeMap first. Failing that, the MIME column is queried and its subtype used as is, so
     * video/mp4 gives mp4. The last resort is the extension in the Uri string; the result is an
     * empty string, never null.
     */
    public static String getFileExtensionFromUri(Context context, Uri uri) {
        String extension = "";
        try {
            ContentResolver cr = context.getContentResolver();
            String mimeType = cr.getType(uri);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
            if (TextUtils.isEmpty(extension)) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                    if (cursor != null && cursor.moveToNext()) {
                        extension = cursor.getString(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (!TextUtils.isEmpty(extension)) {
                    String[] split = extension.split("/");
                    if (split.length > 1) {
                        extension = split[1];
                    }
                }
            }

            if (TextUtils.isEmpty(extension)) {
                extension = FileUtil.getFileExtensionFromUrl(uri.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(extension)) {
            extension = "";
        }

        return extension;
    }

    /**
     * Maps the extension found for the Uri back to a MIME type through MimeTypeMap; an empty
     * string means unknown.
     */
    public static String getMimeTypeFromUrl(Context context, Uri uri) {
        String extension = getFileExtensionFromUri(context, uri);
        return getMimeTypeFromExtension(extension);
    }

    public static String getMimeTypeFromExtension(String extension) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(mimeType)) mimeType = "";
        return mimeType;
    }

    /**
     * Preference key for the probed decoder count, stored in the app's default shared preferences
     * file named after the package with _preferences appended.
     */
    private static final String KEY_MAX_CODEC_INSTANCES = "MaxCodecInstances";

    public static void saveMaxCodecInstances(Context context) {
        saveMaxCodecInstances(context, null);
    }

    /**
     * Probes and stores the decoder count once. Only when nothing positive is stored does it start
     * a background thread; the listener then runs on that thread after a synchronous commit. When
     * a count is already stored the listener is never called.
     */
    public static void saveMaxCodecInstances(Context context, MaxCodecInstancesListener listener) {
        String fileName = context.getPackageName() + "_preferences";
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        int maxCodecInstances = prefs.getInt(KEY_MAX_CODEC_INSTANCES, 0);
        if (maxCodecInstances <= 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(KEY_MAX_CODEC_INSTANCES, getMaxCodecInstances());
                    edit.commit();
                    if (listener != null) {
                        listener.onFinish();
                    }
                }
            }).start();
        }
    }

    /**
     * Callback from saveMaxCodecInstances, invoked on its worker thread after the count is
     * committed.
     */
    public interface MaxCodecInstancesListener {
        void onFinish();
    }

    public static boolean isMaxCodecSupported(Context context) {
        return isMaxCodecSupported(context, 1);
    }

    /**
     * True when at least maxTimes + 1 decoders can run together; with the default maxTimes of 1
     * that means 2. A count that is not stored yet is probed on the calling thread, which starts
     * real decoders and can take a while.
     */
    public static boolean isMaxCodecSupported(Context context, int maxTimes) {
        String fileName = context.getPackageName() + "_preferences";
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        int savedMaxCodecInstances = prefs.getInt(KEY_MAX_CODEC_INSTANCES, 0);
        if (savedMaxCodecInstances > 0) {
            return savedMaxCodecInstances >= maxTimes + 1;
        }

        int maxCodecInstances = getMaxCodecInstances();
        return maxCodecInstances > 0 && maxCodecInstances >= maxTimes + 1;
    }

    /**
     * Probes each MIME type in the list, which holds only H.264 (AVC), and returns the smallest
     * positive count, or 1 when none was positive.
     */
    public static int getMaxCodecInstances() {
        String[] videoCodecNameList = new String[]{MediaFormat.MIMETYPE_VIDEO_AVC,};
        ArrayList<Integer> maxCodecInstances = new ArrayList<>();

        try {
            for (String videoCodecName : videoCodecNameList) {
                if (!TextUtils.isEmpty(videoCodecName)) {
                    int count = getMaxCodecInstances(videoCodecName);
                    if (count > 0) {
                        maxCodecInstances.add(count);
                    }
                    if (IS_SHOW_LOG) LogUtil.d(TAG, "getMaxCodecInstances: videoCodecName: " + videoCodecName + ", count: " + count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The minimum keeps the answer valid for every listed type, and Math.max keeps it at least
        // 1.
        int max = maxCodecInstances.isEmpty() ? 1 : Collections.min(maxCodecInstances);
        max = Math.max(1, max);
        if (IS_SHOW_LOG) LogUtil.d(TAG, "getMaxCodecInstances: max: " + max);
        return max;
    }

    /**
     * Probes how many decoders of this MIME type can run at once. It configures a 1920x1080 video
     * format and keeps creating, configuring and starting decoders, up to 30. Started decoders are
     * kept alive during the probe, so each success raises the count of instances running side by
     * side. All of them are released when the probe ends.
     */
    public static int getMaxCodecInstances(String mimeType) {
        int count = 0;
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, 1920, 1080);
        ArrayList<MediaCodec> started = new ArrayList<>();

        // Capped at 30 decoders; reaching the cap releases them all and returns 30.
        while (count < 30) {
            MediaCodec codec = null;
            try {
                //已启动的解码器在探测期间不释放,以统计可同时运行的实例数
                codec = MediaCodec.createDecoderByType(mimeType);
                codec.configure(format, null, null, 0);
                codec.start();
                started.add(codec);
                count++;
            } catch (Exception e) {
                // On failure the failed codec and every started one are released before returning,
                // so no decoder outlives the probe.
                if (codec != null) codec.release();
                for (MediaCodec startedCodec : started) startedCodec.release();
                // A failure with exactly this message returns the number of decoders that started;
                // any other failure returns that number plus one. Example: two decoders start and
                // the third throws with a different message, giving 3.
                if ("Error 0xffffec77".equalsIgnoreCase(e.getMessage())) {
                    return count;
                }
                return count + 1;
            }
        }
        for (MediaCodec startedCodec : started) startedCodec.release();
        return count;
    }

}
