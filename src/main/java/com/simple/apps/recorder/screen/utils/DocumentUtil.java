/*
 * Drives the Storage Access Framework: it launches document or directory-tree pickers, reads a
 * saved tree URI back from the activity, and copies a local file into that tree. Picker results
 * arrive in the caller's onActivityResult under READ_REQUEST_CODE or WRITE_REQUEST_CODE. copyFile
 * creates a new document in the tree, named after the source file and typed by
 * getMimeTypeFromMediaContentUri, then streams the bytes through the ContentResolver. Failures are
 * logged and reported as false or null instead of being thrown.
 */
package com.simple.apps.recorder.screen.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import com.simple.apps.recorder.screen.activity.CommonActivity;
import com.simple.apps.recorder.screen.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentUtil {
    /**
     * The caller's onActivityResult must match these codes to tell a file pick from a tree pick.
     */
    public static final int READ_REQUEST_CODE = 42;
    public static final int WRITE_REQUEST_CODE = 43;

    /**
     * This method takes a mime type and opens a document chooser
     * showing openable files of that type.
     * @param activity Activity context
     * @param mimeType String The filetype
     */
    public static void performFileSearch(@NonNull Activity activity, @NonNull String mimeType) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Create a file chooser based on the given mimeType
        intent.setType(mimeType);
        activity.startActivityForResult(intent, READ_REQUEST_CODE);
    }
    public static void performDirectorySearch(Activity activity) {
        // Below Lollipop nothing is launched, so no result ever arrives for WRITE_REQUEST_CODE.
        if (CommonUtil.hasLolliPop()) {
            try {
                Intent intent = new  Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(intent, WRITE_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    public static Uri getTreeUri(CommonActivity activity){
        if (CommonUtil.hasLolliPop()) {
            try {
                // Returns null below Lollipop, when no "treeUri" string is stored, or when loading
                // or parsing throws.
                String uri = activity.loadString("treeUri");
                if (uri != null) {
                    Uri treeUri = Uri.parse(uri);
                    if (treeUri != null) {
                        return treeUri;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return  null;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean copyFile(Activity activity, String srcPath, Uri treeUri) {
        DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, treeUri);
        // Check for the freshly picked directory permissions.
        boolean autoManualFileMove  =  pickedDir.canWrite();
        if(autoManualFileMove)
        {
            InputStream is=null;
            OutputStream os=null;
            try {
                File sourcefile = new File(srcPath);
                is = new FileInputStream(sourcefile);
                String mimeType = getMimeTypeFromMediaContentUri(activity, srcPath);
                DocumentFile sourceFilePresent = pickedDir.createFile(mimeType, sourcefile.getName());
                os = activity.getContentResolver().openOutputStream(sourceFilePresent.getUri());
                // Copies in 1 KB chunks; a 5,000-byte file takes four full reads, then a final
                // read of 904 bytes.
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a null from createFile or openOutputStream, makes the
                // method return false; a partly written document is not deleted here.
                autoManualFileMove=false;
            } finally {
                // Each cleanup step has its own try, so a null stream or a failed close does not
                // skip the remaining steps.
                try {
                    is.close();
                }catch (Exception e){}
                try{
                    os.flush();
                }catch (Exception e){}
                try{
                    os.close();
                }catch (Exception e){}
            }
        }
        return autoManualFileMove;
    }

    public static  String getMimeTypeFromMediaContentUri(Activity activity,String actualPath){
        String type = "application/octet-stream";
        try {
            // Uri.fromFile gives a file: URI, so the content-scheme branch is not taken here and
            // the extension lookup decides the type.
            Uri uri = Uri.fromFile(new File(actualPath));
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                ContentResolver cR = activity.getContentResolver();
                type = cR.getType(uri);
            }
            if (type == null || type.equals("application/octet-stream")) {
                String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (ext == null || ext.isEmpty()) {
                    // Falls back to the text after the last dot, for example "/sdcard/clip.MP4"
                    // gives "MP4", which is lowercased to "mp4" below. With no dot, the whole path
                    // is used.
                    ext = actualPath.substring(actualPath.lastIndexOf(".") + 1, actualPath.length());
                }
                // An unknown extension makes this lookup return null, and that null is what the
                // method returns.
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }
}
