/*
 * Resolves content, document and file Uris to filesystem paths, and adds small helpers for names,
 * extensions, sizes, copying, renaming and deleting. The typed getters for images, video, audio
 * and files try getPath first, which dispatches on the Uri's provider authority or scheme. Only
 * when that gives null or an empty string do they fall back to getRealPath, which searches a
 * MediaStore collection. Each lookup reads the DATA column and, on Q and later when DATA is empty,
 * rebuilds the path from the storage root, RELATIVE_PATH and DISPLAY_NAME. Most failures are
 * printed and turned into null, false or an empty string rather than thrown.
 */
package com.simple.apps.recorder.screen.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.simple.apps.recorder.screen.util.media.MediaStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

/**
 * Every cursor opened in this class is closed in a finally block before its method returns.
 */
public class FileUtil {

    /**
     * 获取照片的本地磁盘路径
     */
    public static String getImagePath(Context context, final Uri contentUri) {
        // The MediaStore lookup below runs only when getPath returns null or an empty string.
        String path = getPath(context, contentUri);
        if (TextUtils.isEmpty(path)) {
            String[] projection;
            // RELATIVE_PATH is a column only on Q and later, so it is added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projection = new String[]{
                        MediaStore.Images.Media.RELATIVE_PATH,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA
                };
            } else {
                projection = new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
            }
            // The Images collection is where getRealPath's second stage matches the document id
            // against _ID.
            path = getRealPath(context, contentUri, projection, BaseColumns._ID, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        return path;
    }

    /**
     * 获取视频的本地磁盘路径
     */
    public static String getVideoPath(Context context, final Uri contentUri) {
        // Same two-step lookup as getImagePath, but its fallback searches the Video collection.
        String path = getPath(context, contentUri);
        if (TextUtils.isEmpty(path)) {
            String[] projection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projection = new String[]{
                        MediaStore.Video.Media.RELATIVE_PATH,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DATA
                };
            } else {
                projection = new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA};
            }
            path = getRealPath(context, contentUri, projection, BaseColumns._ID, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        return path;
    }

    /**
     * 获取音频的本地磁盘路径
     */
    public static String getAudioPath(Context context, final Uri contentUri) {
        // Same two-step lookup as getImagePath, but its fallback searches the Audio collection.
        String path = getPath(context, contentUri);
        if (TextUtils.isEmpty(path)) {
            String[] projection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projection = new String[]{
                        MediaStore.Audio.Media.RELATIVE_PATH,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DATA
                };
            } else {
                projection = new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA};
            }
            path = getRealPath(context, contentUri, projection, BaseColumns._ID, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }
        return path;
    }

    /**
     * 获取文件的本地磁盘路径
     */
    public static String getFilePath(Context context, final Uri contentUri) {
        String path = getPath(context, contentUri);
        // Before Q there is no Downloads collection, so on older versions the getPath result is
        // returned as it is, even when null.
        if (TextUtils.isEmpty(path) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] projection = new String[]{
                    MediaStore.Downloads.RELATIVE_PATH,
                    MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.DATA
            };
            path = getRealPath(context, contentUri, projection, BaseColumns._ID, MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        }
        return path;
    }

    /**
     * 获取媒体文件的本地磁盘路径
     */
    private static String getRealPath(Context context, final Uri contentUri, String[] projection, String idCol, Uri external) {
        // Runs two stages in turn: first the Uri itself is queried, then its document id is
        // matched against the given external collection. Each stage returns as soon as it finds a
        // DATA value or, on Q and later, a rebuilt path. The method returns null if both stages
        // fail.
        Cursor cursor = null;
        try {
            String selection = null;
            String[] selectionArgs = null;
            String path;
            // A null projection asks for every column. A column the provider does not expose gives
            // index -1, and its branch is skipped.
            cursor = context.getContentResolver().query(contentUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex > -1) {
                    path = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(path)) return path;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int parentIndex = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                        if (parentIndex > -1) {
                            String parent = cursor.getString(parentIndex);
                            if (!TextUtils.isEmpty(parent)) {
                                int childIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                                if (childIndex > -1) {
                                    String child = cursor.getString(childIndex);
                                    // Example: with a storage root of /storage/emulated/0,
                                    // RELATIVE_PATH "Movies/" and DISPLAY_NAME "a.mp4", the result
                                    // is /storage/emulated/0/Movies/a.mp4. No slash is added
                                    // between parent and child, because MediaStore stores
                                    // RELATIVE_PATH with a trailing slash.
                                    path = StorageUtil.getExternalStorageDirectory(context) + "/" + parent + child;
                                    return path;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is only printed, so the document-id stage below still runs.
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        try {
            // getDocumentId throws for a Uri that is not a document Uri; the catch below handles
            // it and the method returns null.
            final String docId = DocumentsContract.getDocumentId(contentUri);
            //媒体文档的ID与外部存储的ID一致。
            final String[] split = docId.split(":");
            // Example: the id "video:42" gives "42". An id with no colon makes split[1] throw,
            // which also ends in null.
            final String id = split[1];

            // The id is bound through a placeholder rather than joined into the SQL text.
            String selection = idCol + "=?";
            String[] selectionArgs = {id};

            cursor = context.getContentResolver().query(MediaStoreUtil.getExternalContentUri(external), null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex > -1) {
                    final String path = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(path)) return path;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int parentIndex = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                        if (parentIndex > -1) {
                            String parent = cursor.getString(parentIndex);
                            if (!TextUtils.isEmpty(parent)) {
                                int childIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                                if (childIndex > -1) {
                                    String child = cursor.getString(childIndex);
                                    return StorageUtil.getExternalStorageDirectory(context) + "/" + parent + child;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 获取视频的本地磁盘路径
     */
    public static String getVideoPath(Context context, int id) {
        // Looks up one row of the external video collection by its numeric _ID. It uses the same
        // DATA, then RELATIVE_PATH plus DISPLAY_NAME, fallback as getRealPath, and returns null
        // when the row is missing or the query throws.
        String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection = new String[]{
                    MediaStore.Video.Media.RELATIVE_PATH,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA
            };
        }

        String[] selectionArgs = null;
        Cursor cursor = null;
        try {
            // The id is an int joined straight into the selection, so no selection arguments are
            // needed.
            String selection = MediaStore.Video.Media._ID + "=" + id;
            cursor = context.getContentResolver().query(MediaStoreUtil.getExternalContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI), null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                if (columnIndex > -1) {
                    final String path = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(path)) return path;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int parentIndex = cursor.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH);
                        if (parentIndex > -1) {
                            String parent = cursor.getString(parentIndex);
                            if (!TextUtils.isEmpty(parent)) {
                                int childIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                                if (childIndex > -1) {
                                    String child = cursor.getString(childIndex);
                                    return StorageUtil.getExternalStorageDirectory(context) + "/" + parent + child;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 根据URI获取物理路径
     */
    public static String getPath(Context context, Uri uri) {
        //DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            //ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                // External storage document ids have the form volume:relative path, for example
                // "primary:DCIM/a.jpg".
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                // "primary:DCIM/a.jpg" gives the storage root plus "/DCIM/a.jpg". "primary:"
                // splits into just ["primary"], because split drops trailing empty strings, so the
                // root itself is returned.
                if ("primary".equalsIgnoreCase(type)) {
                    String path = StorageUtil.getExternalStorageDirectory(context);
                    if (split.length < 2) {
                        return path;
                    }
                    return path + File.separator + split[1];
                }

                /**
                 * 同 {@link StorageUtil#getStorageDirectories(Context context)}
                 */
                try {
                    // This loop returns the secondary volume whose root folder is named as in the id,
                    // for example "/storage/1234-5678" for "1234-5678:DCIM/a.jpg".
                    for (String path : StorageUtil.getStorageDirectories(context)) {
                        File file = new File(path);
                        String absolutePath = file.getAbsolutePath();
                        // Both the root check here and the name check below ignore case.
                        if (absolutePath.equalsIgnoreCase(StorageUtil.getExternalStorageDirectory(context))) continue;
                        if (!file.getName().equalsIgnoreCase(type)) continue;

                        if (split.length < 2) {
                            return absolutePath;
                        }
                        return absolutePath + File.separator + split[1];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This runs only when no secondary directory named in the id was found or listing
                // them threw an exception.
                String sDStorageDirectory = StorageUtil.getExternalStoragePath(context, true);
                // Uses the same one-part or two-part handling as the primary case: an id with no
                // path part returns the directory itself.
                if (split.length < 2) {
                    return sDStorageDirectory;
                }
                return sDStorageDirectory + File.separator + split[1];
            }
            //DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                // The display name is tried first. A name with an extension is taken to sit
                // directly in the public Download folder under the storage root.
                String fileName = getFileNameFromUrl(context, uri);
                if (fileName != null) {
                    String ext = FileUtil.getFileExtensionFromUrl(fileName);
                    // A name without an extension gives the Download folder itself rather than a
                    // file inside it.
                    if (TextUtils.isEmpty(ext)) {
                        return StorageUtil.getExternalStorageDirectory(context) + "/" + Environment.DIRECTORY_DOWNLOADS;
                    }
                    return StorageUtil.getExternalStorageDirectory(context) + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName;
                }

                // Reached only when getFileNameFromUrl returned null, for example when the
                // provider gave a null DISPLAY_NAME.
                final String id = DocumentsContract.getDocumentId(uri);
                if (!TextUtils.isEmpty(id)) {
                    // A "raw:" id carries the file path after the prefix, and only the first
                    // occurrence of the prefix is removed.
                    if (id.startsWith("raw:")) {
                        return id.replaceFirst("raw:", "");
                    }
                    // Any other id must be a number; Long.parseLong throws otherwise, and the
                    // method returns null.
                    try {
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                        return getDataColumn(context, contentUri, null, null);
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
            //MediaProvider
            else if (isMediaDocument(uri)) {
                // Media document ids look like "image:42": the prefix picks the collection and the
                // number is matched against _ID.
                final String docId = DocumentsContract.getDocumentId(uri);
                //媒体文档的ID与外部存储的ID一致。
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri;
                //根据媒体类型获取相应的黑盒子容器
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // An unknown prefix falls back to Downloads on Q and later, and to Images
                    // before that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    } else {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                }
                final String selection = MediaStore.MediaColumns._ID + "=?";
                // An id without a colon makes split[1] throw, and nothing in getPath catches it.
                String[] selectionArgs = {split[1]};
                return getDataColumn(context, MediaStoreUtil.getExternalContentUri(contentUri), selection, selectionArgs);
            }
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {

            // For this authority the last path segment is returned as the path, without a query.
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();

            String path = getDataColumn(context, uri, null, null);
            if (path == null) {
                // When the provider has no DATA value, "/external_files" is replaced with the
                // storage root. For example, /external_files/Movies/a.mp4 becomes the root
                // followed by /Movies/a.mp4.
                String rawPath = uri.getPath();
                if (rawPath != null && rawPath.contains("/external_files")) {
                    path = rawPath.replace("/external_files", StorageUtil.getExternalStorageDirectory(context));
                }
            }
            return path;
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already holds the path.
            return uri.getPath();
        }
        // Reached by document Uris from other authorities, by downloads documents with an empty
        // id, and by any other scheme.
        return null;
    }

    /**
     * 获取数据库表中的 _data 列，返回 Uri 对应的文件路径
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Unlike getRealPath, this query names an explicit projection. Any exception from it is
        // printed and gives null.
        Cursor cursor = null;

        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection = new String[]{
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA};
        }

        try {
            String path;
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex > -1) {
                    path = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(path)) return path;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int parentIndex = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                        if (parentIndex > -1) {
                            String parent = cursor.getString(parentIndex);
                            if (!TextUtils.isEmpty(parent)) {
                                int childIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                                if (childIndex > -1) {
                                    String child = cursor.getString(childIndex);
                                    // Rebuilds the path the same way as getRealPath: storage root,
                                    // a slash, then RELATIVE_PATH joined directly to DISPLAY_NAME.
                                    path = StorageUtil.getExternalStorageDirectory(context) + "/" + parent + child;
                                    return path;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * ExternalStorageProvider
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        // The constant is on the left of equals, so a Uri with no authority gives false rather
        // than throwing.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * DownloadsProvider
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * MediaProvider
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * 根据uri获取 File Name
     *
     * @return Name of target file.
     */
    public static String getFileNameFromUrl(Context context, Uri uri) {
        // Queries only DISPLAY_NAME. If the cursor is null or empty, it falls back to the last
        // segment of the Uri path. Exceptions from the query or from getColumnIndexOrThrow are not
        // caught here and reach the caller.
        Cursor returnCursor = null;
        try {
            String[] projections = {MediaStore.MediaColumns.DISPLAY_NAME};
            returnCursor = context.getContentResolver().query(uri, projections, null, null, null);
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                // The column value itself may be null, which getPath's downloads branch treats as
                // no name.
                return returnCursor.getString(nameIndex);
            }
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
        try {
            // Example: a Uri path of /document/a.pdf gives "a.pdf"; a null path gives "".
            return getFileNameFromUrl(uri.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 判断指定文件路径是否可读
     */
    public static boolean canReadProcPath(Context context, String filepath) {
        // True only when getProcPath produced a readable /proc path.
        return !TextUtils.isEmpty(getProcPath(context, filepath));
    }

    /**
     * 文件路径 <a>/proc/pid/fd/fid</a> 进行读取
     *
     * @param filepath 文件路径
     */
    public static String getProcPath(Context context, String filepath) {
        // A descriptor number below zero from MediaStoreUtil.detachFd is treated as failure and
        // gives null.
        if (!TextUtils.isEmpty(filepath)) {
            int fd = MediaStoreUtil.detachFd(context, filepath);
            if (fd > -1) {
                android.os.Process.myPid();
                // /proc/self/fd lists this process's own open descriptors, so descriptor 57 is
                // reached as /proc/self/fd/57. The path is returned only if File.canRead allows
                // it.
                String procPath = "/proc/self/fd/" + fd;
                try {
                    File file = new File(procPath);
                    if (file.canRead()) {
                        return procPath;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取可读文件路径 {@link #getProcPath(Context, String)}
     * <p>
     * filepath 可读，返回原始 filepath
     * <p>
     * filepath不可读，尝试转换成 可读路径再进行读取
     */
    public static String getReadableFilePath(Context context, String filepath) {
        // An empty or null path gives null without touching the filesystem.
        if (TextUtils.isEmpty(filepath))
            return null;

        try {
            File file = new File(filepath);
            if (file.canRead()) {
                return filepath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the file cannot be read directly or the check threw.
        return getProcPath(context, filepath);
    }

    /**
     * 从URL截取文件名
     */
    public static String getFileNameFromUrl(String path) {
        // A null path gives an empty name, never null.
        String fileName = "";
        if (null == path) return fileName;

        int index = path.lastIndexOf('/');
        // A path ending in '/' names a directory, and the method returns an empty name; for
        // example, "/a/b/" gives "".
        if (index > -1 && index == path.length() - 1) {
            String parent = path.substring(0, index);
            index = parent.lastIndexOf('/');
            return fileName;
        }

        // Example: "a/b.mp4" gives "b.mp4"; a string with no slash is returned whole.
        if (index > -1) {
            fileName = path.substring(index + 1);
        } else {
            fileName = path;
        }
        return fileName;
    }

    /**
     * 文件大小格式化
     *
     * @param size 单位字节
     */
    public static String getReadableFileSize(long size) {
        try {
            // The pattern keeps at most one decimal place and drops a trailing zero, so 2048 bytes
            // prints as "2KB".
            DecimalFormat df = new DecimalFormat("###.#");
            String sizeUnit = "KB";
            float f;
            // Exactly 1024 bytes is not above the threshold and prints as "1024Bytes". Each
            // further division runs only while the value still exceeds 1024, and GB is the largest
            // unit, so 2^50 bytes prints as "1048576GB".
            if (size > 1024) {
                // For example 1536 bytes gives "1.5KB".
                f = size / 1024f;
                if (f > 1024) {
                    f /= 1024;
                    if (f > 1024) {
                        f /= 1024;
                        sizeUnit = "GB";
                    } else {
                        sizeUnit = "MB";
                    }
                }
            } else {
                sizeUnit = "Bytes";
                f = size;
            }
            return (String.valueOf(df.format(f)) + sizeUnit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A null source throws inside the try and gives false.
     */
    public static boolean copy(String srcFilepath, String destFilepath) {
        try {
            // Identical paths return before the delete below, which would otherwise remove the
            // source itself. Only identical strings are caught, not two different spellings of the
            // same file.
            if (srcFilepath.equals(destFilepath)) return true;
            File file = new File(srcFilepath);
            File to = new File(destFilepath);
            // The destination is deleted first, so a copy that fails afterwards leaves no old
            // destination file, at most the part copied so far.
            if (to.exists()) {
                to.delete();
            }
            try {
                // A bare file name has no parent, so getParentFile returns null. The resulting
                // exception is printed, and the copy still goes on.
                to.getParentFile().mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try (FileInputStream inputStream = new FileInputStream(file);
                 FileOutputStream outputStream = new FileOutputStream(to)) {
                FileChannel inChannel = inputStream.getChannel();
                FileChannel outChannel = outputStream.getChannel();
                // transferTo may move fewer bytes than requested (a little under 2 GiB at most), so
                // it is repeated until everything has moved or a call moves nothing.
                long size = inChannel.size(), position = 0, moved;
                while (position < size && (moved = inChannel.transferTo(position, size - position, outChannel)) > 0) {
                    position += moved;
                }
                // The channels and streams are closed here, and then try-with-resources closes
                // them again, where a second close has no effect.
                outChannel.close();
                inChannel.close();
                outputStream.close();
                inputStream.close();
                // True only when every byte moved. An empty source has size 0, so it counts as
                // success and leaves an empty destination.
                return position == size;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike copy, the destination is not deleted first, so what happens when it already exists is
     * up to File.renameTo. A missing source gives false.
     */
    public static boolean renameTo(String srcFilepath, String destFilepath) {
        try {
            File file = new File(srcFilepath);
            File to = new File(destFilepath);
            // A destination with no parent makes this throw, and the catch below returns false.
            to.getParentFile().mkdirs();
            if (file.exists()) {
                return file.renameTo(to);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An empty path, a missing file, or a failed File.delete all give false. File.delete fails,
     * for example, on a directory that is not empty.
     */
    public static boolean delete(String filepath) {
        try {
            if (!TextUtils.isEmpty(filepath)) {
                File file = new File(filepath);
                if (file.exists()) {
                    return file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据文件路径截取父级路径
     */
    public static String getParentFromUrl(String path) {
        // A null path and the root "/" are returned unchanged.
        if (null == path || TextUtils.equals("/", path)) return path;

        String fileName = path;
        // One trailing slash is stripped first, so "/a/b/" is treated as "/a/b" and gives "/a".
        if (path.endsWith("/")) {
            fileName = path.substring(0, path.length() - 1);
        }

        int index = fileName.lastIndexOf('/');
        // A slash at index 0 means the parent is the root, so "/a" gives "/". A string with no
        // slash, such as "a.mp4", is returned unchanged.
        if (index > 0) {
            fileName = fileName.substring(0, index);
        } else if (index == 0) {
            fileName = "/";
        }
        return fileName;
    }

    /**
     * 截取文件后缀名
     */
    public static String getFileExtensionFromUrl(String url) {
        String ext;
        try {
            // When MimeTypeMap finds no extension, the text after the last dot is used. With no
            // dot, the result stays as MimeTypeMap returned it.
            ext = MimeTypeMap.getFileExtensionFromUrl(url);
            if (TextUtils.isEmpty(ext)) {
                int index;
                if ((index = url.lastIndexOf(".")) > -1) {
                    ext = url.substring(index + 1, url.length());
                }
            }
        } catch (Exception ignored) {
            // Any exception gives an empty extension.
            ext = "";
        }
        return ext;
    }

    public static String getMimeTypeFromUrl(String url) {
        String ext = FileUtil.getFileExtensionFromUrl(url);
        // An unknown or missing extension gives "" rather than null.
        return FileUtil.getMimeTypeFromExtension(ext);
    }

    public static String getMimeTypeFromExtension(String ext) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String mime = myMime.getMimeTypeFromExtension(ext);
        // MimeTypeMap returns null for an unknown extension; that is turned into "".
        if (TextUtils.isEmpty(mime)) {
            mime = "";
        }
        return mime;
    }

    /**
     * java 根据相对路径获取新的路径
     */
    public static String getPathFromParent(String path) {
        // Keeps the last two path segments. Example: "/a/b/c.mp4" gives "/b/c.mp4".
        try {
            int index = path.lastIndexOf('/');
            String filename = "";
            // With no slash, index is -1, and the substring call below throws. The exception is
            // printed, and the input path is returned unchanged.
            if (index > 0) {
                filename = path.substring(index, path.length());
            }
            String parent = path.substring(0, index);

            // With no slash left in the parent, only the file name survives: "b/c.mp4" gives
            // "/c.mp4", while "/c.mp4" gives "".
            index = parent.lastIndexOf('/');
            if (index > 0) {
                path = parent.substring(index, parent.length()) + filename;
            } else {
                path = filename;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

}
