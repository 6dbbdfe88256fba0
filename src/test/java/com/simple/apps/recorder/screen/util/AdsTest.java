/*
 * Tests AdmobUtil's ad and update rules and the push service under Robolectric, with a local HTTP
 * server serving the update list. setUp resets AdmobUtil's static state and points ADMOB_URL at
 * that server. Each test then changes the JSON served or the stored keys receivedTime,
 * receivedDate, lastTime, download, agree and update_json, and launches MainActivity or calls
 * AdmobUtil directly. The update check runs on another thread, so waitFor polls while idling the
 * main looper, and update dialogs are counted from every dialog shown during the test.
 */
package com.simple.apps.recorder.screen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.activity.MainActivity;
import com.simple.apps.recorder.screen.fcm.MyFirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Banner and interstitial ads with their once-a-day and hourly rules, the update check against a
 * local server, and the push message that stores the update list.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Application app;
    private SharedPreferences prefs;
    private HttpServer server;
    /**
     * The test thread writes this field and the server's handler thread reads it, hence volatile;
     * each request is answered with whatever it holds at that moment.
     */
    private volatile String served = "{\"list\":[]}";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // AdmobUtil's statics persist between tests in the same process, so each ad field and both
        // unit ids are reset.
        AdmobUtil.admobView = null;
        AdmobUtil.interstitialAds = null;
        AdmobUtil.isFullAdLoading = false;
        AdmobUtil.ADMOB_ID1 = "ca-app-pub-0000000000000000/0000000001";
        AdmobUtil.ADMOB_ID2 = "ca-app-pub-0000000000000000/0000000002";
        // Port 0 lets the system pick a free port, and the URL below uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AdmobUtil.ADMOB_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.html";
    }

    @After
    public void tearDown() {
        // Stopped with no delay, so the port is freed after each test.
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String today() {
        // Gives today's date in yyyyMMdd form, which the tests compare with the download string
        // and, parsed as a number, with receivedDate.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }

    private String list(String versionCode, String moveingName) {
        // There are two entries, one for another package and then one for this app, so the check
        // must find its own entry by package name; the tests pass an empty moveingName for the
        // cases without a move.
        return "{\"list\":[{\"packageName\":\"other.app\",\"versionCode\":\"99\",\"moveingName\":\"\"},"
                + "{\"packageName\":\"" + app.getPackageName() + "\",\"versionCode\":\"" + versionCode
                + "\",\"moveingName\":\"" + moveingName + "\",\"translateUrl\":\"\"}]}";
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private List<AlertDialog> updateDialogs() {
        List<AlertDialog> found = new ArrayList<>();
        // Only dialogs whose message is the update text count; getShownDialogs keeps every dialog
        // shown so far, so the count grows over a test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && app.getString(R.string.popup_msg_update).contentEquals(message.getText())) {
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    /** Polls (at most 10 s) while the check runs on its own thread. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 tries of 20 ms each make the 10 s limit, and each try idles the looper so results
        // posted back from the worker thread can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Asserted again after the loop, so a timeout fails with a message instead of passing
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    private int connectAndCount(MainActivity activity) throws InterruptedException {
        final boolean[] finished = {false};
        // The callback marks that the check has finished; the count returned then shows whether
        // that check added a dialog.
        AdmobUtil.connect(activity, url -> finished[0] = true);
        waitFor(() -> finished[0]);
        return updateDialogs().size();
    }

    @Test
    public void bannerGoesForTheRestOfTheDayAfterAClickAwayForMoreThanFiveSeconds() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        LinearLayout layout = activity.findViewById(R.id.admob_layout);
        assertNotNull(AdmobUtil.admobView);
        assertSame(AdmobUtil.admobView, layout.getChildAt(0));
        assertEquals(View.VISIBLE, layout.getVisibility());

        // Clicked and back at once: still shown.
        AdmobUtil.admobView.performClick();
        // Pause and resume play out leaving the app and returning to it right after the click.
        controller.pause().resume();
        idle();
        assertSame(AdmobUtil.admobView, layout.getChildAt(0));
        // hasAdver is still false, so the ad-free day has not started.
        assertFalse(AdmobUtil.hasAdver(activity));

        // Clicked and away for more than 5 s: no ads for the rest of the day.
        AdmobUtil.admobView.performClick();
        // Moves the stored click time back by 6000 ms, so the time away counts as 6 s, which is
        // past the 5 s limit.
        prefs.edit().putLong("receivedTime", prefs.getLong("receivedTime", 0) - 6000).commit();
        controller.pause().resume();
        idle();
        // receivedDate now holds today's date as a number, the banner is removed and its layout is
        // hidden.
        assertEquals(Long.parseLong(today()), prefs.getLong("receivedDate", 0));
        assertEquals(View.GONE, layout.getVisibility());
        assertNull(AdmobUtil.admobView);
        assertTrue(AdmobUtil.hasAdver(activity));
        // A later resume on the same day adds no new banner.
        controller.pause().resume();
        idle();
        assertNull(AdmobUtil.admobView);
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void interstitialAtMostHourlyAndDevModeCode() {
        MainActivity activity = launch().get();
        // The first call only stamps lastTime and loads nothing; a second call within the hour
        // loads nothing either.
        AdmobUtil.showFullAdver(activity);
        idle();
        long first = prefs.getLong("lastTime", 0);
        assertTrue(first != 0);
        assertNull(AdmobUtil.interstitialAds);
        AdmobUtil.showFullAdver(activity);
        idle();
        assertNull(AdmobUtil.interstitialAds);
        assertFalse(activity.isFullAds);

        // 61 × 60 × 1000 = 3,660,000 ms puts the stamp one minute more than an hour before the
        // first one, so the next call is allowed and restamps lastTime.
        long hourAgo = first - 61 * 60 * 1000L;
        prefs.edit().putLong("lastTime", hourAgo).commit();
        AdmobUtil.showFullAdver(activity);
        idle();
        assertNotNull(AdmobUtil.interstitialAds);
        assertTrue(activity.isFullAds);
        assertTrue(prefs.getLong("lastTime", 0) > hourAgo);
        // The app is in front, so loading is over.
        assertFalse(AdmobUtil.isFullAdLoading);

        // Only the code turns dev mode on: dev units, and ads even on a day they are off.
        prefs.edit().putLong("receivedDate", Long.parseLong(today())).commit();
        // hasAdver stays true after "1234" because today's ad-free date still applies; only
        // "12345678910" clears it and swaps in the DEV_ unit ids.
        AdmobUtil.setDevMode(activity, "1234");
        assertTrue(AdmobUtil.hasAdver(activity));
        AdmobUtil.setDevMode(activity, "12345678910");
        assertFalse(AdmobUtil.hasAdver(activity));
        assertEquals(AdmobUtil.DEV_ADMOB_ID1, AdmobUtil.ADMOB_ID1);
        assertEquals(AdmobUtil.DEV_ADMOB_ID2, AdmobUtil.ADMOB_ID2);
    }

    @Test
    public void updateDialogOnceADayAfterConsentForANewerVersionAndAlwaysForAMove() throws Exception {
        // Consent is stored first, because the dialog is expected only after it.
        PreferenceUtil.saveString(app, "agree", "Y");
        // The test expects version 5 to count as newer than the installed build.
        served = list("5", "");
        MainActivity activity = launch().get();
        waitFor(() -> updateDialogs().size() == 1);
        AlertDialog dialog = updateDialogs().get(0);
        // The positive button opens this app's store page and stores today under download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(today(), prefs.getString("download", ""));
        // The activity stays open after an update, and the count checked next still includes this
        // first dialog, so 1 means the repeat check added none.
        assertFalse(activity.isFinishing());
        // Not twice on the same day.
        assertEquals(1, connectAndCount(activity));

        // Another day: not before consent, and not for a version that is not newer.
        prefs.edit().remove("download").commit();
        // With download removed, as on another day, a stored agree of N still keeps the dialog
        // away.
        PreferenceUtil.saveString(app, "agree", "N");
        assertEquals(1, connectAndCount(activity));
        PreferenceUtil.saveString(app, "agree", "Y");
        served = list("1", "");
        // Version 1 is not newer, so again no dialog is added.
        assertEquals(1, connectAndCount(activity));

        // A move shows whatever the version and the day; both buttons lead to the new app.
        prefs.edit().putString("download", today()).commit();
        // download holds today and version 1 is served, yet the move is expected to add a second
        // dialog.
        served = list("1", "com.example.moved");
        assertEquals(2, connectAndCount(activity));
        // The negative button also opens the new package's store page, and it finishes the
        // activity.
        updateDialogs().get(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("market://details?id=com.example.moved",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheServerTheListOfAPushMessageIsUsed() throws Exception {
        // With the server stopped, the check cannot fetch the list, so only the stored push data
        // can bring up the dialog.
        server.stop(0);
        // The service the manifest names for the messaging event.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Exactly one service in this package answers the messaging action, and it is
        // MyFirebaseMessagingService.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, services.size());
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);

        // These are the extras of a message sent to the update topic; the service must store
        // update_json exactly as given.
        event.putExtra("from", "/topics/update");
        event.putExtra("update_json", list("5", ""));
        event.putExtra("gcm.notification.body", "A new version");
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        assertEquals(list("5", ""), PreferenceUtil.loadString(app, "update_json"));

        PreferenceUtil.saveString(app, "agree", "Y");
        launch();
        // The launch reads the stored list and shows the dialog for version 5.
        waitFor(() -> updateDialogs().size() == 1);
    }
}
