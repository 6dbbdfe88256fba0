/*
 * Gates the app behind a consent dialog and a set of runtime permissions, and sends the user to
 * system settings when a permission cannot be requested in place. onResume reads the stored
 * "agree" flag. Without it, a three-button consent dialog is shown, and accepting stores the flag
 * and requests the permissions. With it, checkPermissions schedules hasPermissions on the main
 * thread. hasPermissions walks the permission list, skips entries that do not apply to the running
 * API level, and stops at the first missing one, which it either requests or handles by opening
 * the settings dialog. Results come back through onRequestPermissionsResult and onActivityResult,
 * which may loop back into the same check, and the single permissionDialog field holds whichever
 * dialog is current.
 */
package com.simple.apps.recorder.screen.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.simple.apps.recorder.screen.R;

/**
 * The storage helpers loadString and saveString and the preferences field come from BaseActivity.
 */
public class PermissionActivity extends BaseActivity {

    /**
     * Request code shared by the runtime permission request and by most settings screens started
     * with startActivityForResult, so both paths return under it.
     */
    public final static int REQUEST_PERMISSIONS = 168;
    /**
     * Used only when the app details screen cannot be opened and the installed-apps settings list
     * is started instead.
     */
    public final static int REQUEST_APP_SETTINGS = 192;

    /**
     * While false, each onResume runs the consent or permission check; onActivityResult re-checks
     * after a settings screen only when it is true.
     */
    public boolean isPassiveChecked = false;

    /**
     * Holds the consent or settings dialog currently shown; hasPermissions reads it so the
     * settings dialog is not opened over one already showing.
     */
    private AlertDialog permissionDialog = null;

    /**
     * Checked in this order, and hasPermissions reports only the first missing entry; entries that
     * do not apply to the running API level are skipped there rather than removed here.
     */
    public final String[] requiredPermissions = new String[]{
            // 오디오
            Manifest.permission.RECORD_AUDIO,
            // 저장소
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.WAKE_LOCK,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on every return to the activity, including back from the permission prompt or a
     * settings screen, so a permission revoked in the meantime is caught again.
     */
    @Override
    public void onResume() {
        if (!isPassiveChecked) {
            String agree = loadString("agree");
            if ("Y".equals(agree)) {
                checkPermissions();
            } else {
                // onResume can run again while an earlier consent dialog is still referenced, so
                // that dialog is dismissed before a new one replaces it and two are never stacked.
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                    permissionDialog = null;
                }

                // The negative button closes the activity, the neutral button opens the privacy
                // policy page, and the positive button records consent and asks for all required
                // permissions.
                permissionDialog = confirm( R.string.popup_msg_agree_msg
                        , R.string.btn_name_no, R.string.menu_privacy_policy, R.string.btn_name_yes
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try
                                {
                                    // Picks the policy page by device language: "ko" gets the
                                    // first page and any other language gets the second; if no app
                                    // can open it, the exception is logged and the user stays
                                    // here.
                                    final String language = getResources().getConfiguration().locale.getLanguage();

                                    Uri uri = Uri.parse("http://policy.example/2?id=" + getPackageName());
                                    if("ko".equalsIgnoreCase(language))
                                        uri = Uri.parse("http://policy.example/1?id=" + getPackageName());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                                catch(ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Consent is stored before the request, so the next onResume,
                                // which runs when the permission prompt closes, goes straight to
                                // checkPermissions instead of showing this dialog again.
                                saveString("agree", "Y");
                                ActivityCompat.requestPermissions(PermissionActivity.this, requiredPermissions, REQUEST_PERMISSIONS);
                            }
                        }
                );
                // Replaces the generic notice title that confirm sets.
                permissionDialog.setTitle(R.string.popup_msg_agree_tit);
            }
        }
        super.onResume();
    }

    public void checkPermissions() {
        checkPermissions(requiredPermissions);
    }
    /**
     * Defers the check by 250 ms on the main looper so it runs after the current resume or dialog
     * callback finishes; the result is not returned, and two quick calls schedule two checks.
     */
    public void checkPermissions(final String[] permissions) {

            final Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // isRequest is true here, so a missing permission triggers a request or
                        // the settings dialog inside hasPermissions.
                        if (!hasPermissions(permissions, true)) return;

                        if (preferences != null) {
                            boolean serviceTouch = preferences.getBoolean("touch", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 250L);
    }

    /**
     * Reports, without prompting, whether hasPermissions finds no missing entry in
     * requiredPermissions.
     */
    public boolean hasPermissions() {
        return hasPermissions(requiredPermissions, false);
    }

    public boolean hasPermissions(final String[] permissions, boolean isRequest) {
        // Below API 23, permissions are granted at install time, so everything counts as held.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            for (String permission : permissions) {
                // Example on API 29: ACCESS_MEDIA_LOCATION is skipped here and READ_MEDIA_VIDEO
                // below, which leaves RECORD_AUDIO, the two storage permissions and WAKE_LOCK to
                // check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && Manifest.permission.ACCESS_MEDIA_LOCATION.equals(permission)) {
                    continue;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (
                        (Manifest.permission.POST_NOTIFICATIONS.equals(permission))
                                || (Manifest.permission.READ_MEDIA_IMAGES.equals(permission))
                                || (Manifest.permission.READ_MEDIA_VIDEO.equals(permission))
                                || (Manifest.permission.READ_MEDIA_AUDIO.equals(permission))
                )) {
                    continue;
                }
                // From API 33, the legacy storage permissions are skipped, so there the list
                // narrows to RECORD_AUDIO, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION and WAKE_LOCK.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && (
                        (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
                                || (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))
                )) {
                    continue;
                }

                // These two special permissions are not granted through the runtime prompt and
                // return at once, so any entries after them in the array are not checked.
                if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The app op is read first, falling back to Settings.canDrawOverlays when
                        // the service is unavailable; a grant is then confirmed by actually adding
                        // a test window.
                        AppOpsManager appOpsMgr = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                        boolean rtn = false;
                        if (appOpsMgr == null) {
                            rtn = Settings.canDrawOverlays(this);
                        } else {
                            rtn = appOpsMgr.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
                        }
                        if (rtn) rtn = canDrawOverlays(this);
                        return rtn;
                    } else {
                        return Settings.canDrawOverlays(this);
                    }
                } else if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
                    return Settings.System.canWrite(this);
                } else {
                    // A permission counts as missing if either the platform check or the
                    // ActivityCompat check reports it as not granted.
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        // A rationale request means the user denied the permission earlier; this
                        // case goes to the settings dialog, which is skipped while a consent or
                        // settings dialog is already showing.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            if (isRequest) {
                                if (permissionDialog == null || !permissionDialog.isShowing()) {
                                    goSettings(null, true);
                                }
                            }
                        } else if (isRequest) {
                            // Requests the whole array, not only the missing entry; the system
                            // prompts only for the permissions still denied.
                            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                        }
                        // Returns on the first missing entry, so later entries are checked on a
                        // following pass, from onRequestPermissionsResult or the next onResume.
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted, not denied, so nothing is
        // retried. A denial of a permission that applies here starts the check again, and that check
        // may end in the settings dialog. A denial with no rationale was refused for good ("don't
        // ask again"): asking again would be denied at once, so the settings dialog opens instead.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.length > 0) {
            // Example on API 33: granting RECORD_AUDIO but denying READ_MEDIA_VIDEO makes the
            // single-item check find READ_MEDIA_VIDEO still missing, so the branch below runs,
            // while a denied legacy storage entry is skipped by that check.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !hasPermissions(new String[]{permissions[i]}, false)) {
                    // 권한 요청
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) checkPermissions();
                    else goSettings(null, true);
                    // Only the first denied applicable permission is handled here; a following
                    // check picks up the rest.
                    return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes come back from a screen started by goSettings; the list is re-checked here
        // only when isPassiveChecked is set, since otherwise onResume does it.
        if(requestCode == REQUEST_PERMISSIONS || requestCode == REQUEST_APP_SETTINGS) {
            if(isPassiveChecked) checkPermissions();
        }
    }

    /**
     * With isConfirm set, asks first in a non-cancelable dialog whose buttons close the activity
     * or open the settings screen for the permission; otherwise opens that screen at once. Callers
     * here pass null, which leads to the app details screen.
     */
    public void goSettings(final String permission, boolean isConfirm) {
        if(isConfirm) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }

            permissionDialog = confirm(R.string.popup_msg_permission
                    , R.string.btn_name_exit, R.string.btn_name_move
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goSettings(permission);
                        }
                    });
        }
        else {
            goSettings(permission);
        }
    }
    /**
     * Chooses the screen by permission: overlay and write-settings get their own screens,
     * notifications get the app notification screen, and anything else, including null, gets the
     * app details screen.
     */
    public void goSettings(String permission) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            } else if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            } else if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                // Launched in its own try so that any failure falls back to the app details screen
                // through goSettings(null); the return keeps the notification screen from being
                // started a second time below.
                try
                {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivityForResult(intent, REQUEST_PERMISSIONS);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    goSettings(null);
                }
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, REQUEST_PERMISSIONS);
        }
        catch(ActivityNotFoundException e) {
            e.printStackTrace();

            // If the app details screen cannot be found, the installed-apps list opens instead,
            // under REQUEST_APP_SETTINGS.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, REQUEST_APP_SETTINGS);
        }
    }

    /**
     * On API 26 and later the answer comes from trying: a zero-size, transparent, non-touchable,
     * non-focusable overlay window is added and removed, and any exception means false. On API 23
     * to 25 the settings flag is used, and below that overlays count as allowed.
     */
    private boolean canDrawOverlays(Activity activity) {
        boolean rtn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if(windowManager != null) {

                    // 'Z'축 상단 고정창 생성 불가능 점검
                    View testView = new View(activity);

                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            0, 0,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            // 터치하지않음으로써 터치 이벤트가 아래 화면으로 전달 | 윈도우에 포커스를 가지지 않음
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            // 투명효과
                            PixelFormat.TRANSPARENT);

                    testView.setLayoutParams(params);
                    // Removed right after it is added, so the test window never stays on screen;
                    // reaching the next line means both calls succeeded.
                    windowManager.addView(testView, params);
                    windowManager.removeView(testView);
                    // 정상
                    rtn = true;
                }
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (WindowManager.InvalidDisplayException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rtn = Settings.canDrawOverlays(activity);
            } else {
                rtn = true;
            }
        }

        return rtn;
    }

    /**
     * Builds and shows a two-button notice dialog and returns it, so the caller can keep it in
     * permissionDialog and dismiss it later.
     */
    public AlertDialog confirm(
            int messageId
            , int cancelLabel
            , int okLabel
            , DialogInterface.OnClickListener cancelHandler
            , DialogInterface.OnClickListener okHandler ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.popup_title_noti);
        builder.setMessage(messageId);
        builder.setNegativeButton(cancelLabel, cancelHandler);
        builder.setPositiveButton(okLabel, okHandler);
        // Not cancelable, so back presses and outside touches do nothing and the user must pick a
        // button.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        if(dialog != null) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Three-button form used by the consent dialog; it uses the same notice title and
     * non-cancelable setting, with each button bound to its matching label and handler.
     */
    public AlertDialog confirm(
            int messageId
            , int cancelLabel
            , int neutralLabel
            , int okLabel
            , DialogInterface.OnClickListener cancelHandler
            , DialogInterface.OnClickListener neutralHandler
            , DialogInterface.OnClickListener okHandler ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.popup_title_noti);

        builder.setMessage(messageId);

        builder.setNegativeButton(cancelLabel, cancelHandler);
        builder.setNeutralButton(neutralLabel, neutralHandler);
        builder.setPositiveButton(okLabel, okHandler);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        if(dialog != null) {
            dialog.show();
        }
        return dialog;
    }
}
