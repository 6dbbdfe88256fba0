/*
 * Wraps the Storage Access Framework. One method opens the system picker for a single file and
 * another opens it for a directory tree, each under its own request code that callers match in
 * onActivityResult. A tree URI saved by the app is read back through CommonActivity. copyFile
 * streams a local file into a new document in that tree, names it after the source, and gives it
 * the MIME type guessed by getMimeTypeFromMediaContentUri.
 */
package com.simple.apps.recorder.screen.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.simple.apps.recorder.screen.activity.CommonActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class DocumentUtil {

    public static final int READ_REQUEST_CODE = 42;

    /**
     * Performs a file search over storage access framework.
     * {@link Activity#onActivityResult(int, int, Intent)}
     *         case READ_REQUEST_CODE:
     *                 Uri uri = null;
     *                 if (resultData != null) {
     *                     uri = resultData.getData();
     *                 }
     *         break;
     */
    public static void performFileSearch(Activity activity, String mimeType) {
        // Uses the Storage Access Framework.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, and
        // setType filters the choices by the given MIME type.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        activity.startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * Request code that identifies the directory picker's result in onActivityResult.
     */
    public static final int WRITE_REQUEST_CODE = 43;

    public static void performDirectorySearch(Activity activity) {
        try {
            // Choose a directory using the system's file picker.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

            // Asks for read and write grants on the chosen tree. If no picker activity exists, the
            // exception is printed and nothing is launched.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, WRITE_REQUEST_CODE);
        } catch (ActivityNotFoundException activityNotFoundException) {
            activityNotFoundException.printStackTrace();
        }
    }

    /**
     * Reads the string stored under the key treeUri and parses it. Returns null when nothing is
     * stored or when reading throws.
     */
    public static Uri getTreeUri(CommonActivity activity) {
        try {
            String uriString = activity.loadString("treeUri");
            if (uriString != null) {
                Uri uri = Uri.parse(uriString);
                if (uri != null) {
                    return uri;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean copyFile(Activity activity, String filePath, Uri treeUri) {
        OutputStream out = null;
        FileInputStream in = null;
        DocumentFile docTree = DocumentFile.fromTreeUri(activity, treeUri);
        // An unwritable tree skips the copy entirely and returns false. A writable one returns
        // true unless a step throws, in which case it returns false.
        boolean canWrite = docTree.canWrite();
        if (canWrite) {
            try {
                File srcFile = new File(filePath);
                in = new FileInputStream(srcFile);

                String mimeType = getMimeTypeFromMediaContentUri(activity, filePath);
                Uri uri = docTree.createFile(mimeType, srcFile.getName()).getUri();
                ContentResolver cr = activity.getContentResolver();
                out = cr.openOutputStream(uri);
                // Copies in 1024-byte chunks and writes only the count read each time, so the
                // final partial chunk is not padded.
                byte[] buffer = new byte[1024];
                int read = -1;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // A write error the provider reports on close makes the copy fail.
                out.close();
            } catch (Exception exception) {
                exception.printStackTrace();
                return false;
            } finally {
                // Cleanup ignores its own failures, so it cannot change the result already decided
                // above.
                try {
                    in.close();
                } catch (Exception e) {

                }
                try {
                    out.flush();
                } catch (Exception f) {

                }
                try {
                    out.close();
                } catch (Exception g) {

                }
            }
        }

        return canWrite;
    }

    public static String getMimeTypeFromMediaContentUri(Activity activity, String filePath) {
        // Defaults to application/octet-stream. The extension lookup below replaces that default,
        // and it yields null when MimeTypeMap knows no type for the extension.
        String mimeType = "application/octet-stream";
        try {
            Uri uri = Uri.fromFile(new File(filePath));
            final String scheme = uri.getScheme();
            if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                // If scheme is a content
                mimeType = activity.getContentResolver().getType(uri);
            }

            if (mimeType == null || "application/octet-stream".equals(mimeType)) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                // getFileExtensionFromUrl gives an empty string for names it cannot parse, so the
                // text after the last dot of the raw path is used instead.
                if (extension == null || extension.isEmpty()) {
                    int nameIndex = filePath.lastIndexOf(".");
                    int namelength = filePath.length();
                    extension = filePath.substring(nameIndex + 1, namelength);
                }
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mimeType;
    }
}
