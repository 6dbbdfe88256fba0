/*
 * Drives MainActivity through its first-run consent dialog and its permission gate under
 * Robolectric, checking which dialog, intent or permission request each step produces. setUp
 * points the update check at a local address and clears the static ad view, so no ad or update
 * dialog gets in the way. launch() runs setup() and then only the work already due on the main
 * looper. The permission check is posted with a delay after each resume, so tests advance the
 * looper 300 ms before reading requests or dialogs. The stored "agree" preference decides the
 * path: without it the consent dialog shows, and with "Y" the gate goes straight to permissions.
 */
package com.simple.apps.recorder.screen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.simple.apps.recorder.screen.MyApplication;
import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.util.AdmobUtil;
import com.simple.apps.recorder.screen.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The consent and permission gate of the launcher (MainActivity → CommonActivity → PermissionActivity
 * → BaseActivity) on SDK 35.
 */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    /** What applies on SDK 35: READ/WRITE_EXTERNAL_STORAGE are skipped there, WAKE_LOCK comes at install. */
    private static final String[] APPLYING = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION};

    private Application app;

    @Before
    public void setUp() {
        // Connection refused at once: the update check finds nothing and shows nothing.
        AdmobUtil.ADMOB_URL = "http://127.0.0.1:9/update.html";
        // admobView is static, so a value left by an earlier test in the same JVM would otherwise
        // carry over.
        AdmobUtil.admobView = null;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * idle(0) runs what is due now but nothing delayed, so the permission check posted after
     * resume has not run yet when this returns.
     */
    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return controller;
    }

    /**
     * Advances the paused main looper's clock by the given time and runs every task due by then;
     * zero runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The cast assumes the dialogs under test are appcompat AlertDialogs; a framework dialog would
     * throw ClassCastException here.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the standard message view; findViewById returns null for a dialog without a message.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void consentPolicyComesBackOnResumeThenYesStoresAgreeAndAsksForWhatApplies() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AlertDialog consent = latestDialog();
        assertEquals(activity.getString(R.string.menu_privacy_policy),
                consent.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(activity.getString(R.string.btn_name_no),
                consent.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The neutral button opens the privacy policy as a VIEW intent whose query carries the
        // package name.
        consent.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://policy.example/2?id=" + activity.getPackageName(), policy.getDataString());

        // Back from the policy page: asked again, one dialog at a time.
        controller.pause().resume();
        idle(0);
        AlertDialog again = latestDialog();
        // Identity check: resume builds a fresh consent dialog instead of reshowing the old one.
        assertTrue(again != consent && again.isShowing());
        // Nothing is stored while the user has not answered yes.
        assertNull(PreferenceUtil.loadString(activity, "agree"));

        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Yes stores "Y" under "agree" and issues the permission request with REQUEST_PERMISSIONS
        // without further delay.
        assertEquals("Y", activity.loadString("agree"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, request.requestCode);
        // containsAll rather than equality, because the request also carries the older storage
        // permissions that the results below look up by index.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(APPLYING)));

        // The system grants what applies and refuses the storage permissions of older releases:
        // that refusal is not asked again and leads to no dialog.
        shadowOf(app).grantPermissions(APPLYING);
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so every entry starts granted
        // and only the two storage entries are set to denied.
        int[] results = new int[request.requestedPermissions.length];
        List<String> asked = Arrays.asList(request.requestedPermissions);
        // indexOf gives -1 for a permission not asked for, and indexing with it would throw, so
        // this also requires both storage permissions to have been requested.
        results[asked.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)] = PackageManager.PERMISSION_DENIED;
        results[asked.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // 300 ms covers the delay of any follow-up check posted after the result.
        idle(300);
        // Still the same request object, so the result led to no second request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void consentNoFinishes() {
        MainActivity activity = launch().get();
        // No on the consent dialog finishes the activity without storing agreement.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
        assertNull(activity.loadString("agree"));
    }

    @Test
    public void laterLaunchAsksAgainThenLeadsToSettingsAfterARefusalAndIsQuietWhenAllGranted() {
        // With agreement already stored, launch shows no consent dialog.
        PreferenceUtil.saveString(app, "agree", "Y");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertNull(ShadowDialog.getLatestDialog());
        // The check runs 250 ms after the resume; never refused yet, so the system is asked.
        idle(300);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, request.requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        // Refused once (the rationale shows): the settings dialog instead of a request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        controller.pause().resume();
        idle(300);
        AlertDialog settings = latestDialog();
        assertEquals(activity.getString(R.string.popup_msg_permission), message(settings));
        // Still the first request: a permission flagged for rationale yields the settings dialog
        // instead of a new request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Positive opens the app's details settings page for a result, with REQUEST_PERMISSIONS as
        // the request code.
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), details.intent.getDataString());
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, details.requestCode);

        // Back with everything granted: no dialog, no request.
        shadowOf(app).grantPermissions(APPLYING);
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        controller.pause().resume();
        idle(300);
        // The latest dialog is still the settings one, now dismissed, so this resume created no
        // new dialog.
        assertSame(settings, ShadowDialog.getLatestDialog());
        assertFalse(settings.isShowing());
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // The application counts started screens and has set up the grids' image loader.
        MyApplication application = (MyApplication) activity.getApplication();
        assertTrue(application.isForeground());
        assertTrue(ImageLoader.getInstance().isInited());
        // After stop the application no longer counts the activity as started, so isForeground
        // turns false.
        controller.pause().stop();
        assertFalse(application.isForeground());
    }

    @Test
    public void aRefusalForGoodLeadsToTheSettingsDialogInsteadOfAskingAgain() {
        PreferenceUtil.saveString(app, "agree", "Y");
        MainActivity activity = launch().get();
        idle(300);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // "Don't ask again": denied, and the rationale stays off.
        int[] denied = new int[request.requestedPermissions.length];
        // Every entry denied with the rationale flag left false, as after a permanent refusal; the
        // gate then shows the settings dialog rather than asking again.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle(300);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.popup_msg_permission), message(latestDialog()));
        assertTrue(latestDialog().isShowing());
    }
}
