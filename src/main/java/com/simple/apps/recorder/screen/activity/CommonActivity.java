/*
 * Adds shared helpers to the screens behind the permission gate: a handler for a single progress
 * dialog, a two-button confirm dialog, a way to open another app or its market page, and keeping
 * the storage tree the user picked. The handler runs on the main Looper, so any thread may send it
 * messages and the dialog is still touched only on the UI thread. The picked tree is stored as
 * text under "treeUri" through saveString.
 */
package com.simple.apps.recorder.screen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.util.CommonUtil;
import com.simple.apps.recorder.screen.util.DocumentUtil;

/**
 * The screens behind the consent and permission gate. Message 2 of m_CommonHandler shows a
 * progress indicator and message 3 hides it.
 */
public class CommonActivity extends PermissionActivity {

    public Menu menu;
    public boolean isFullAds = false;

    /**
     * Null while no dialog shows. Message 2 creates at most one dialog, and message 3 dismisses it
     * and clears the field so that a later 2 can show a dialog again.
     */
    private AlertDialog progressDialog = null;

    public final Handler m_CommonHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                // The null check keeps repeated show messages from stacking dialogs. The
                // isFinishing check avoids showing a dialog on a window that is closing.
                if (progressDialog == null && !isFinishing()) {
                    progressDialog = new AlertDialog.Builder(CommonActivity.this)
                            .setView(new ProgressBar(CommonActivity.this))
                            .setCancelable(false)
                            .show();
                }
            } else if (msg.what == 3) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    };

    /**
     * Either button closes the dialog after its listener runs, and a null listener just closes it.
     */
    public void confirm(String message, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.popup_title_noti)
                .setMessage(message)
                .setNegativeButton(R.string.btn_name_cancel, cancelListener)
                .setPositiveButton(R.string.btn_name_ok, okListener)
                .show();
    }

    /**
     * Opens the app of that package, or its market page when it is not installed.
     */
    public void goSimpleApps(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            startActivity(intent);
        } else {
            CommonUtil.goMarket(this, packageName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The tree picked through DocumentUtil.performDirectorySearch is kept, with a lasting grant,
        // for DocumentUtil.getTreeUri.
        if (requestCode == DocumentUtil.WRITE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri treeUri = data.getData();
            // Without a persistable grant, access to the tree would end when the process dies.
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            saveString("treeUri", treeUri.toString());
        }
    }
}
