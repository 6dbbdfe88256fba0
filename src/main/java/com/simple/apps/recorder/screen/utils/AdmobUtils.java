/*
 * Runs the app's banner and interstitial ads and a remote update check, all through static
 * members. makeAdver creates one shared banner in admobView, and the lifecycle helpers pause,
 * resume and tear it down. showFullAdver rate-limits interstitials and loads them through
 * showAdmob. The listener from getAdverListener records, in the package's "_preferences" file, the
 * day the user left the app through an ad, and hasAdver reads that day back to suppress ads until
 * it ends. A dev-mode flag in the same file swaps in the dev ad unit IDs and lifts that
 * suppression, while connect fetches a JSON list off the UI thread and may prompt for an update or
 * another app.
 */
package com.simple.apps.recorder.screen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.activity.BaseActivity;
import com.simple.apps.recorder.screen.activity.CommonActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdmobUtils {

    /**
     * Source of the JSON that connect parses into AdmobList; a stored "update_json" string is used
     * when this download or its parsing fails.
     */
    public static String ADMOB_URL = "https://updates.example/update.html";

    /**
     * Interstitial unit used by showAdmob; hasAdver and showFullAdver overwrite it with
     * DEV_ADMOB_ID1 in dev mode, and it keeps that value for the rest of the process.
     */
    public static String ADMOB_ID1 = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Banner unit used by initAdmob, replaced by DEV_ADMOB_ID2 in dev mode in the same way as
     * ADMOB_ID1.
     */
    public static String ADMOB_ID2 = "ca-app-pub-0000000000000000/1111111111";

    public static String DEV_ADMOB_ID1 = "ca-app-pub-0000000000000000/0000000000";
    public static String DEV_ADMOB_ID2 = "ca-app-pub-0000000000000000/1111111111";

    /**
     * Boolean preference key that is written only by setDevMode and only ever set to true there.
     */
    public static String KEY_DEV_MODE = "DEV_MODE";

    /**
     * The single banner shared by every activity that calls makeAdver; it is moved between
     * containers rather than rebuilt, and is null before the first load, after a failed load and
     * after onDestroy.
     */
    public static AdView admobView = null;

    /**
     * Called on the UI thread once connect ends, whether or not it succeeded, with the translate
     * URL the matching entry left behind, or null.
     */
    public interface ConnectListener {
        public void onFinish(String translateUrl);
    }

    public static interface OnAdLoadedListener {
        public void OnAdLoaded();

        public void OnAdFailed();
    }

    /**
     * Loads an interstitial whose listener, from getAdverListener, shows it as soon as it loads,
     * and does nothing while hasAdver reports the day's suppression. The context is cast to
     * Activity, so it must be one; only NoClassDefFoundError is caught, so other failures reach
     * the caller.
     */
    public static void showAdmob(Context appContext, OnAdLoadedListener loadedListener) {
        if (!hasAdver(appContext)) {
            try {
                InterstitialAd interstitialAds = new InterstitialAd((Activity) appContext);
                interstitialAds.setAdUnitId(ADMOB_ID1);
                interstitialAds.setAdListener(getAdverListener(appContext, loadedListener, interstitialAds));
                interstitialAds.loadAd(new AdRequest.Builder().build());
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null while ads are suppressed, otherwise a banner that has started loading; callers
     * must check for null before adding it to a layout.
     */
    public static AdView initAdmob(Activity activity, OnAdLoadedListener loadedListener) {
        if (hasAdver(activity)) {
            return null;
        }
        AdView adver = new AdView(activity);
        adver.setAdUnitId(ADMOB_ID2);
        adver.setAdSize(AdSize.BANNER);
        adver.setAdListener(getAdverListener(activity, loadedListener));
        adver.loadAd(new AdRequest.Builder().build());
        return adver;
    }


    /**
     * Places the shared banner in this activity's admob_bottom container, which is skipped
     * entirely if the layout has none. The container is made visible only once an ad loads, or at
     * once when an existing banner is moved in.
     */
    public static void makeAdver(final Activity activity) {
        onResume();
        try {
            final LinearLayout admobBtm = (LinearLayout) activity.findViewById(R.id.admob_bottom);
            if (admobBtm != null) {
                if (admobView == null) {
                    admobView = initAdmob(activity, new OnAdLoadedListener() {
                        @Override
                        public void OnAdLoaded() {
                            admobBtm.setVisibility(View.VISIBLE);
                            // Reports a regained window focus to the activity straight after the
                            // container is shown.
                            activity.onWindowFocusChanged(true);
                        }

                        @Override
                        public void OnAdFailed() {
                            // A failed load drops the shared banner, and takes it out of its
                            // container, so the next makeAdver call builds a fresh one in its place.
                            if (admobView != null) {
                                if (admobView.getParent() != null) {
                                    ((ViewGroup) admobView.getParent()).removeView(admobView);
                                }
                                admobView.destroy();
                                admobView = null;
                            }
                        }
                    });
                } else if (admobView != null && admobView.getParent() != null) {
                    admobBtm.setVisibility(View.VISIBLE);
                    ((ViewGroup) admobView.getParent())
                            .removeView(admobView);
                }
                // initAdmob returns null during suppression, and the failure callback may already
                // have cleared the field.
                if (admobView != null) {
                    admobBtm.addView(admobView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relays the activity's resume to the shared banner; makeAdver also calls it first.
     */
    public static void onResume() {
        if (admobView != null) {
            admobView.resume();
        }
    }

    /**
     * Relays the activity's pause to the shared banner, and is a no-op when no banner exists.
     */
    public static void onPause() {
        if (admobView != null) {
            admobView.pause();
        }
    }

    /**
     * Hides the banner's container, detaches and destroys the banner, and always clears the field
     * even if teardown throws, so the next makeAdver builds a new one.
     */
    public static void onDestroy() {
        if (admobView != null) {
            try {
                if (admobView.getParent() != null) {
                    ((ViewGroup) admobView.getParent()).setVisibility(View.GONE);
                    ((ViewGroup) admobView.getParent()).removeView(admobView);
                }
                admobView.destroy();
            } catch (Exception e) {
            }
            admobView = null;
        }
    }

    /**
     * Returns true when ads must not be shown. Dev mode always returns false and switches the unit
     * IDs; otherwise the result is true only when the day stored by onAdClosed is today.
     */
    public static boolean hasAdver(Context appContext) {
        SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        boolean devMode = prefs.getBoolean(KEY_DEV_MODE, false);

        if (devMode) {
            ADMOB_ID1 = DEV_ADMOB_ID1;
            ADMOB_ID2 = DEV_ADMOB_ID2;
            return false;
        }

        // Today as an eight-digit yyyyMMdd number, the same form onAdClosed stores under
        // receivedDate, so both sides are equal longs on the same calendar day. The default of 0
        // never matches.
        Date nowDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String dateStr = sdf.format(nowDate);
        long date = Long.parseLong(dateStr);

        long receivedDate = prefs.getLong("receivedDate", 0);

        // Ads are suppressed for the rest of the day once the user has left the app through one
        if (receivedDate == date) {
            // Suppression also tears down any banner already on screen.
            onDestroy();
            return true;
        }

        return false;
    }

    /**
     * Banner variant: with no interstitial, a load only relays to loadedListener.
     */
    public static AdListener getAdverListener(Context appContext, OnAdLoadedListener loadedListener) {
        return getAdverListener(appContext, loadedListener, null);
    }

    public static AdListener getAdverListener(final Context appContext, final OnAdLoadedListener loadedListener, final InterstitialAd interstitialAds) {
        return new AdListener() {

            // Per-listener flag, set only when the user leaves the app through this ad, so closes
            // without a click record nothing.
            private boolean isClicked = false;

            @Override
            public void onAdLoaded() {
                Logs.i("TAG", "onAdLoaded");
                // A banner only reports the load, while an interstitial is also shown here, since
                // showAdmob never shows it itself.
                if (interstitialAds == null) {
                    if (loadedListener != null) {
                        loadedListener.OnAdLoaded();
                    }
                } else {
                    if (loadedListener != null) {
                        loadedListener.OnAdLoaded();
                    }
                    if (interstitialAds.isLoaded()) {
                        interstitialAds.show();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logs.i("TAG", "onAdFailedToLoad");
                if (loadedListener != null) {
                    loadedListener.OnAdFailed();
                }
            }

            @Override
            public void onAdOpened() {
                Logs.i("TAG", "onAdOpened");
            }

            // Stamps the moment the user leaves the app through the ad; onAdClosed measures the
            // time away from this stamp.
            @Override
            public void onAdLeftApplication() {
                Logs.i("TAG", "onAdLeftApplication");
                long nowTime = System.currentTimeMillis();
                SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("receivedTime", nowTime);
                editor.commit();
                isClicked = true;
            }

            @Override
            public void onAdClosed() {
                Logs.i("TAG", "onAdClosed");

                // Suppression is recorded only after a click that left the app, and never in dev
                // mode.
                if (!isClicked) {
                    return;
                }

                SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                boolean devMode = prefs.getBoolean(KEY_DEV_MODE, false);

                if (devMode) {
                    return;
                }

                // The stamp from onAdLeftApplication must be more than 5 seconds old. For example,
                // leaving at 10000 ms and closing at 17000 ms gives a checkTime of 12000, and
                // 10000 < 12000, so the day is recorded. Closing at 13000 gives 8000, so nothing
                // is written. If no stamp exists, the default of nowTime never passes.
                long nowTime = System.currentTimeMillis();
                long receivedTime = prefs.getLong("receivedTime", nowTime);
                long checkTime = nowTime - 1000 * 5;

                if (receivedTime < checkTime) {
                    Date nowDate = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    String dateStr = sdf.format(nowDate);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("receivedTime", nowTime);
                    // Writes the day that hasAdver compares against, which suppresses ads until
                    // the date changes.
                    editor.putLong("receivedDate", Long.parseLong(dateStr));
                    editor.commit();

                    // Hides each ad container in the activity behind appContext, which is cast to
                    // Activity here, before the shared banner is destroyed.
                    int[] admobIds = new int[]{R.id.admob_bottom};

                    for (int id : admobIds) {
                        LinearLayout admobBtm = (LinearLayout) ((Activity) appContext).findViewById(id);
                        if (admobBtm != null) {
                            admobBtm.setVisibility(View.GONE);
                        }
                    }

                    onDestroy();
                }
            }
        };
    }

    /**
     * Shows an interstitial subject to the hourly limit, without forcing.
     */
    public static void showFullAdver(final CommonActivity activity) {
        showFullAdver(activity, false);
    }

    /**
     * Queues handler message 2, having set isFullAds, when ads are allowed, and then asks
     * showAdmob for an interstitial. Message 3 is queued after the load either succeeds or fails,
     * each with a 100 ms delay. Dev mode skips the hourly limit; force skips it outside dev mode.
     */
    public static void showFullAdver(final CommonActivity activity, boolean force) {
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        final Date nowDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        final String dateStr = sdf.format(nowDate);
        final boolean devMode = prefs.getBoolean(KEY_DEV_MODE, false);
        if (devMode) {
            ADMOB_ID1 = DEV_ADMOB_ID1;
            ADMOB_ID2 = DEV_ADMOB_ID2;
        }
        if (devMode) {
            // In dev mode hasAdver always returns false, so this branch always queues message 2.
            if (!hasAdver(activity)) {
                activity.isFullAds = true;
                activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, 2), 100);
            }
            AdmobUtils.showAdmob(activity, new AdmobUtils.OnAdLoadedListener() {
                @Override
                public void OnAdLoaded() {
                    SharedPreferences.Editor editor = prefs.edit();
                    // In dev mode only today's date string is recorded, and nothing here reads it
                    // back.
                    editor.putString("date", dateStr);
                    editor.commit();
                    activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, 3), 100);
                }

                @Override
                public void OnAdFailed() {
                    activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, 3), 100);
                }
            });
        } else {
            final long currTime = System.currentTimeMillis();
            long lastTime = prefs.getLong("lastTime", 0);
            // The very first call only seeds lastTime and shows nothing, even with force set.
            if (lastTime == 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastTime", currTime);
                editor.commit();
            } else {
                // An hour is 3600000 ms. With lastTime at 1000000 and currTime at 4700000, the
                // threshold is 1100000, which is later than lastTime, so the ad is requested.
                if (force || lastTime < currTime - 1000 * 60 * 60) {
                    if (!hasAdver(activity)) {
                        activity.isFullAds = true;
                        activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, 2), 100);
                    }
                    AdmobUtils.showAdmob(activity, new AdmobUtils.OnAdLoadedListener() {
                        @Override
                        public void OnAdLoaded() {
                            SharedPreferences.Editor editor = prefs.edit();
                            // lastTime advances only on a successful load, so a failed load is
                            // retried on the next call.
                            editor.putLong("lastTime", currTime);
                            editor.commit();
                            activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, 3), 100);
                        }

                        @Override
                        public void OnAdFailed() {
                            activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, 3), 100);
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns dev mode on only when the argument equals the fixed string, and never turns it off.
     */
    public static void setDevMode(Context context, String date) {
        if ("12345678910".equals(date)) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_DEV_MODE, true);
            editor.commit();
        }
    }

    /**
     * Runs the download and parsing on a new thread, then moves to the UI thread for dialogs,
     * because they need it. Any exception goes to the outer catch, and the finally block still
     * reports to connectListener.
     */
    public static void connect(final BaseActivity activity, final ConnectListener connectListener) {
        final Thread thread = new Thread(new Runnable() {
            private String translateUrl = null;

            @Override
            public void run() {
                try {
                    String url = ADMOB_URL;
                    String json = null;
                    String updateJson = null;
                    AdmobList result = null;
                    try {
                        json = CommonUtils.downloadUrl(url);
                        result = new Gson().fromJson(json, AdmobList.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Falls back to the copy saved under "update_json" when the download or
                    // parsing gave no result.
                    if (result == null) {
                        updateJson = activity.loadString("update_json");
                        result = new Gson().fromJson(updateJson, AdmobList.class);
                    }
                    // Only the first entry for this app's package is acted on; the break stops the
                    // search after it is posted.
                    for (final AdmobList.Data data : result.getDataList()) {
                        Logs.e("AdmobUtils", data.toString());
                        if (activity.getPackageName().equals(data.getPackageName())) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String moveingName = data.getMoveingName();
                                    String versionCode = data.getVersionCode();
                                    String downloadPkg = data.getDownloadPkg();
                                    String downloadApi = data.getDownloadApi();
                                    // translateUrl is written on the UI thread. The finally
                                    // block's runnable is queued after this one from the same
                                    // thread, so onFinish runs after it and sees this value.
                                    translateUrl = data.getTranslateUrl();
                                    // Without a version code, the entry neither prompts nor clears
                                    // translateUrl.
                                    if (versionCode != null && !"".equals(versionCode)) {
                                        try {
                                            final DialogInterface.OnClickListener updateClick;
                                            final SharedPreferences mPrefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                                            String dateStr = mPrefs.getString("download", "");
                                            final Date nowDate = new Date();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                            final String currentDateString = sdf.format(nowDate);
                                            // A non-empty moving name forces the user over to another package
                                            boolean isForce = moveingName != null && !"".equals(moveingName);
                                            int build = CommonUtils.getVersionCode(activity);
                                            int newBuild = Integer.parseInt(versionCode.trim());
                                            // Compares the installed build with the remote one:
                                            // installed 10 against a remote "12" prompts an
                                            // update. A non-numeric code throws and lands in the
                                            // inner catch.
                                            if (isForce || build < newBuild) {
                                                // A non-forced prompt is skipped on a day the user
                                                // already accepted it, since the OK button stores
                                                // today's date under "download".
                                                if (!isForce && dateStr.equals(currentDateString)) {
                                                    return;
                                                }
                                                // Forced: opens the market page of the package to
                                                // move to and finishes the activity. Otherwise it
                                                // opens this app's page and records today so the
                                                // prompt waits until tomorrow.
                                                updateClick = new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String pkg = activity.getPackageName();
                                                        if (isForce) pkg = moveingName;
                                                        CommonUtils.goMarket(activity, pkg);
                                                        if (isForce) activity.finish();
                                                        else {
                                                            SharedPreferences.Editor editor = mPrefs.edit();
                                                            editor.putString("download", currentDateString);
                                                            editor.commit();
                                                        }
                                                    }
                                                };
                                                if (activity.isFinishing()) {
                                                    return;
                                                }
                                                // Dialogs appear only when the "agree" string stored
                                                // for the activity is "Y".
                                                if ("Y".equals(activity.loadString("agree"))) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                    builder
                                                            .setTitle(R.string.popup_title_noti)
                                                            .setMessage(R.string.popup_msg_update)
                                                            .setCancelable(false)
                                                            .setPositiveButton(R.string.btn_name_ok, updateClick)
                                                            .setNegativeButton(R.string.btn_name_cancel, !isForce ? null : updateClick);
                                                    AlertDialog alert = builder.create();
                                                    if (alert != null && !activity.isFinishing()) {
                                                        alert.show();
                                                    }
                                                }
                                                // Once this branch passes its early returns,
                                                // translateUrl is cleared, even if no dialog was
                                                // shown, so onFinish receives null.
                                                translateUrl = null;
                                            } else if (downloadPkg != null && !"".equals(downloadPkg)) {
                                                // Skips the suggestion on devices below the given
                                                // API level: a downloadApi of "21" on API 19 returns
                                                // here.
                                                if (downloadApi != null && !"".equals(downloadApi) && android.os.Build.VERSION.SDK_INT < Integer.parseInt(downloadApi)) {
                                                    return;
                                                }
                                                // No prompt if the suggested package is already
                                                // installed.
                                                List<ApplicationInfo> list = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                                                for (ApplicationInfo info : list) {
                                                    if (info.packageName.equals(downloadPkg)) {
                                                        return;
                                                    }
                                                }
                                                // The "download" key is shared with the update
                                                // prompt, so a prompt answered today in either
                                                // branch silences this one.
                                                if (dateStr.equals(currentDateString)) {
                                                    return;
                                                }
                                                if (activity.isFinishing()) {
                                                    return;
                                                }
                                                if ("Y".equals(activity.loadString("agree"))) {
                                                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
                                                    mBuilder
                                                            .setTitle(R.string.popup_title_noti)
                                                            .setMessage(R.string.popup_msg_new_app_download)
                                                            .setCancelable(false)
                                                            .setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    CommonUtils.goMarket(activity, downloadPkg);
                                                                    // Both buttons record today, so the suggestion
                                                                    // appears at most once a day.
                                                                    SharedPreferences.Editor editor = mPrefs.edit();
                                                                    editor.putString("download", currentDateString);
                                                                    editor.commit();
                                                                }
                                                            })
                                                            .setNegativeButton(R.string.btn_name_cancel, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.dismiss();
                                                                    SharedPreferences.Editor editor = mPrefs.edit();
                                                                    editor.putString("download", currentDateString);
                                                                    editor.commit();
                                                                }
                                                            });
                                                    AlertDialog alert = mBuilder.create();
                                                    if (alert != null && !activity.isFinishing()) {
                                                        alert.show();
                                                    }
                                                }
                                                translateUrl = null;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when parsing or the loop throws, so connectListener is called once
                    // per connect call.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (connectListener != null) {
                                connectListener.onFinish(translateUrl);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }
}
