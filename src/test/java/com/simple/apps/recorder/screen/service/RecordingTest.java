/*
 * Drives a recording end to end under Robolectric. setUp opens MainActivity with its permissions
 * granted and consent stored. record() clicks Record, answers the capture request with a stub
 * projection binder and starts MediaRecorderService from the intent the activity sent. The tests
 * then inspect the service's private recorder and virtual display through reflection and shadows.
 * Static recording state and stored preferences are reset before each test, and the main looper is
 * idled after each step so posted work runs before the assertions.
 */
package com.simple.apps.recorder.screen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.Button;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.activity.MainActivity;
import com.simple.apps.recorder.screen.activity.PreferencesActivity;
import com.simple.apps.recorder.screen.util.AdmobUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Record / Stop on the main screen, the system's consent answered the way the system does (a result
 * intent carrying the projection binder), the service run as the host runs it, and the settings
 * screen writing what the next recording reads.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** The system side of a granted projection, as the consent screen hands it back. */
    static class SystemProjection extends IMediaProjection.Stub {
        /**
         * Set by start, so a test can later call onStop on it the way the system does when it ends
         * the projection.
         */
        IMediaProjectionCallback callback;
        /**
         * Set when the projection is stopped; checked after the service is destroyed.
         */
        boolean stopped;

        @Override public void start(IMediaProjectionCallback cb) { callback = cb; }
        @Override public void stop() { stopped = true; }
        /**
         * Video only, with no audio or secure content; the remaining methods return neutral
         * defaults.
         */
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback cb) { }
        @Override public void unregisterCallback(IMediaProjectionCallback cb) { }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int id) { }
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int id) { }
    }

    private Application app;
    private ActivityController<MainActivity> main;
    private SystemProjection projection;

    @Before
    public void setUp() {
        // Points the update check at a local address, so no test reaches a real server.
        AdmobUtil.ADMOB_URL = "http://127.0.0.1:9/update.html";
        // These statics outlive a single test, so the banner view and the recording flag are reset
        // here.
        AdmobUtil.admobView = null;
        MediaRecorderService.isRecording = false;
        app = RuntimeEnvironment.getApplication();
        // This is the default preferences file name that PreferenceManager uses; clearing it drops
        // any setting a previous test changed before agree is stored.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        prefs.edit().clear().putString("agree", "Y").commit();
        main = Robolectric.buildActivity(MainActivity.class);
        // Granted before setup, so the activity starts with every permission it lists.
        shadowOf(app).grantPermissions(main.get().requiredPermissions);
        main.setup();
        idle();
    }

    private static void idle() {
        // Runs the messages posted to the main looper, so clicks and results take effect before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button recordButton() {
        return main.get().findViewById(R.id.btn_record);
    }

    /** Record, the consent answered with resultCode, and the service started with what MainActivity sent. */
    private ServiceController<MediaRecorderService> record(int resultCode) {
        // Record should ask for screen capture with startActivityForResult, and the shadow keeps
        // that request for the test to answer.
        recordButton().performClick();
        ShadowActivity shadow = shadowOf(main.get());
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SCREEN_CAPTURE, consent.requestCode);
        projection = new SystemProjection();
        Bundle grant = new Bundle();
        // This is the key under which the platform's consent result carries the projection binder,
        // so the app builds its MediaProjection from it as it would on a device; projection is
        // replaced on every call.
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        // Any result code is delivered, refusal included; with RESULT_CANCELED no service is
        // started, and record() returns null below.
        shadow.receiveResult(consent.intent, resultCode, new Intent().putExtras(grant));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return null;
        // The service is built from exactly the intent MainActivity sent, then created and given
        // one start command with flags 0 and start id 1, in the order the host uses.
        ServiceController<MediaRecorderService> service = Robolectric.buildService(MediaRecorderService.class, started).create().startCommand(0, 1);
        idle();
        return service;
    }

    private static MediaRecorder recorder(ServiceController<MediaRecorderService> service) {
        // Read through reflection because the recorder is held in a private field of the service.
        return ReflectionHelpers.getField(service.get(), "mediaRecorder");
    }

    @Test
    public void recordsIntoNewFileAndStopReleasesAndScans() throws Exception {
        assertEquals(app.getString(R.string.btn_name_record), recordButton().getText().toString());
        ServiceController<MediaRecorderService> service = record(Activity.RESULT_OK);
        // The label turns from Record to Stop once the service runs.
        assertEquals(app.getString(R.string.btn_name_stop), recordButton().getText().toString());

        // Foreground, of type mediaProjection, with a notification that opens MainActivity.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.get().getForegroundServiceType());
        // A callback stored by the stub shows the projection was started; the onStop case in the
        // refusal test relies on it.
        assertNotNull(projection.callback);

        // A new file of the recordings folder (secret by default: the app's own folder), configured from the settings.
        MediaRecorder recorder = recorder(service);
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        File file = new File(shadowRecorder.getOutputPath());
        // getExternalFilesDir(null) is the app's own folder, which is the default while the secret
        // setting is checked.
        assertEquals(app.getExternalFilesDir(null), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
        // Nothing is on disk yet at this point.
        assertFalse(file.exists());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadowRecorder.getVideoSource());
        // The sound setting is off by default, so the microphone is not the audio source.
        assertTrue(shadowRecorder.getAudioSource() != MediaRecorder.AudioSource.MIC);
        // The default quality "10" becomes 10 × 1,000,000 = 10_000_000 bits per second; the
        // settings test shows "20" giving 20_000_000.
        assertEquals(10_000_000, shadowRecorder.getVideoEncodingBitRate());
        // The screen is shown on a virtual display over the recorder's surface.
        DisplayManager displays = app.getSystemService(DisplayManager.class);
        VirtualDisplay display = ReflectionHelpers.getField(service.get(), "virtualDisplay");
        // assertSame: the display draws into the very surface the recorder encodes from.
        assertSame(recorder.getSurface(), display.getSurface());
        int displayId = display.getDisplay().getDisplayId();
        assertEquals(app.getString(R.string.app_name), displays.getDisplay(displayId).getName());
        assertTrue(MediaRecorderService.isRecording);

        // The encoder is native, so the test writes what it would have written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        // A second click on the same button stops the service through stopService;
        // service.destroy() below plays the host's part.
        recordButton().performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MediaRecorderService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(app.getString(R.string.btn_name_record), recordButton().getText().toString());
        service.destroy();
        idle();

        // After destroy, the recorder is released, the display is gone from DisplayManager, the
        // projection is stopped and the static flag is cleared.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        assertNull(displays.getDisplay(displayId));
        assertTrue(projection.stopped);
        assertFalse(MediaRecorderService.isRecording);
        // findFirst().get() throws when no scan broadcast was sent, which fails the test; the scan
        // must name the recorded file.
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void settingsScreenChangesAreReadByTheNextRecording() {
        // The settings button should launch PreferencesActivity, and the test builds that activity
        // from the very intent it sent.
        main.get().findViewById(R.id.btn_settings).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class, open).setup();
        idle();
        // The preference fragment sits in the content container of the settings activity.
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference sound = (CheckBoxPreference) fragment.findPreference("sound");
        ListPreference soundQuality = (ListPreference) fragment.findPreference("sound_quality");
        ListPreference quality = (ListPreference) fragment.findPreference("quality");
        ListPreference orientation = (ListPreference) fragment.findPreference("orientation");
        // These are the defaults before any change: secret on, sound off, quality 10, and
        // orientation 0 out of four values.
        assertTrue(((CheckBoxPreference) fragment.findPreference("secret")).isChecked());
        assertFalse(sound.isChecked());
        assertEquals("10", quality.getValue());
        assertEquals("0", orientation.getValue());
        assertArrayEquals(new CharSequence[]{"0", "1", "2", "3"}, orientation.getEntryValues());
        // Every quality value must parse as a float; a non-numeric entry throws
        // NumberFormatException and fails the test.
        for (CharSequence value : quality.getEntryValues()) Float.parseFloat(value.toString());

        sound.setChecked(true);
        soundQuality.setValue("128000");
        quality.setValue("20");
        // The settings screen is closed before recording, as a user would leave it.
        settings.pause().stop().destroy();

        ServiceController<MediaRecorderService> service = record(Activity.RESULT_OK);
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder(service));
        // With sound on, the microphone becomes the source, 128000 becomes the audio bit rate, and
        // quality 20 gives 20 × 1,000,000 = 20_000_000.
        assertEquals(MediaRecorder.AudioSource.MIC, shadowRecorder.getAudioSource());
        assertEquals(128000, shadowRecorder.getAudioEncodingBitRate());
        assertEquals(20_000_000, shadowRecorder.getVideoEncodingBitRate());
    }

    @Test
    public void refusalStartsNothingAndRecorderErrorsOrLimitsStopTheService() throws Exception {
        // A canceled consent starts no service, so record() returns null and the label stays
        // Record.
        assertNull(record(Activity.RESULT_CANCELED));
        assertEquals(app.getString(R.string.btn_name_record), recordButton().getText().toString());

        ServiceController<MediaRecorderService> service = record(Activity.RESULT_OK);
        MediaRecorder recorder = recorder(service);
        // An encoder error reported through the listener the service registered must make the
        // service stop itself.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroyed as the host would after stopSelf, before the next round starts.
        service.destroy();

        service = record(Activity.RESULT_OK);
        recorder = recorder(service);
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // The system ending the projection stops the recording too.
        service = record(Activity.RESULT_OK);
        // projection holds the stub from this latest round, because record() replaces it each
        // time.
        projection.callback.onStop();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
