/*
 * Shows AdMob banner and interstitial ads, withholds them for the rest of a day after a qualifying
 * ad click, and runs an app-update check against a downloaded list. All gating lives in one
 * SharedPreferences file named after the package. A click stores "receivedTime", and closing the
 * ad more than five seconds later stores today's date as "receivedDate", which hasAdver compares
 * before every load. The banner and the interstitial are static, so one AdView is moved between
 * activities by makeAdver and is paused, resumed and destroyed through onPause, onResume and
 * onDestroy. A stored dev-mode flag switches the ad unit IDs and bypasses both the daily
 * suppression and the hourly interstitial throttle.
 */
package com.simple.apps.recorder.screen.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.simple.apps.recorder.screen.MyApplication;
import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.activity.BaseActivity;
import com.simple.apps.recorder.screen.activity.CommonActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdmobUtil {
    /**
     * Dev-mode unit IDs, which hasAdver and showFullAdver copy over ADMOB_ID1 and ADMOB_ID2 when
     * the dev flag is set; no method in this class copies the release IDs back.
     */
    public static String DEV_ADMOB_ID1 = "ca-app-pub-0000000000000000/0000000003";
    public static String DEV_ADMOB_ID2 = "ca-app-pub-0000000000000000/0000000004";
    /**
     * Interstitial (ID1) and banner (ID2) unit IDs in use; showAdmob and initAdmob read them only
     * after calling hasAdver, so any dev-mode swap is already in place.
     */
    public static String ADMOB_ID1 = "ca-app-pub-0000000000000000/0000000001";
    public static String ADMOB_ID2 = "ca-app-pub-0000000000000000/0000000002";
    /**
     * The one banner shared by all activities; makeAdver moves it between containers, and
     * onDestroy and the load-failure path null it so the next makeAdver builds a fresh one.
     */
    public static AdView admobView;
    /**
     * Last loaded interstitial; set on load and cleared on load failure, on failure to show, or on
     * a dismissal that followed a click.
     */
    public static InterstitialAd interstitialAds;
    /**
     * Set true when an interstitial request starts while ads are allowed, and once the request
     * ends left true only if the app is not in the foreground.
     */
    public static boolean isFullAdLoading = false;
    /**
     * Preference key of the dev flag; setDevMode is the only method here that writes it.
     */
    public static String KEY_DEV_MODE = "DEV_MODE";
    public static String ADMOB_URL = "https://updates.example/update.html";

    /**
     * Called back when a requested ad finishes loading or fails; not called at all when hasAdver
     * stops the request before it starts.
     */
    public interface OnAdLoadedListener {
        void OnAdLoaded();

        void OnAdFailed();
    }

    /**
     * Receives the translate URL of this app's update entry, or null; connect decides which.
     */
    public interface ConnectListener {
        void onFinish(String translateUrl);
    }

    /**
     * Loads an interstitial and shows it as soon as it arrives, reporting the load to the listener
     * first. Returns without any callback when hasAdver says ads are withheld today, so a caller
     * waiting on the listener hears nothing then.
     */
    public static void showAdmob(final Activity activity, final OnAdLoadedListener onAdLoadedListener) {
        if (AdmobUtil.hasAdver(activity)) return;
        try {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(activity, AdmobUtil.ADMOB_ID1, adRequest, new InterstitialAdLoadCallback() {
                // Shared with the full-screen callback below, so a dismissal only counts toward
                // suppression when this ad was clicked.
                private boolean isClicked = false;

                @Override
                public void onAdLoaded(@NonNull InterstitialAd ads) {
                    // The interstitialAd reference will be null until
                    // an ad is loaded.
                    LogUtil.d("TAG", "The ad was loaded.");
                    // The listener runs before show(), so showFullAdver updates its timestamps
                    // even if showing then fails.
                    if (onAdLoadedListener != null) onAdLoadedListener.OnAdLoaded();
                    interstitialAds = ads;
                    interstitialAds.show(activity);
                    interstitialAds.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            LogUtil.d("TAG", "The ad was shown.");
                        }

                        @Override
                        public void onAdClicked() {
                            // Called when a click is recorded for an ad.
                            LogUtil.d("TAG", "The ad was clicked.");
                            // Records the click time that onAdClosed later measures the time away
                            // against.
                            AdmobUtil.onAdClicked(activity);
                            isClicked = true;
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            LogUtil.d("TAG", "The ad was dismissed.");
                            // A dismissal without a click leaves the suppression state and
                            // interstitialAds untouched.
                            if (!isClicked) return;
                            onAdClosed(activity);
                            interstitialAds = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            // Called when ad fails to show.
                            LogUtil.d("TAG", "The ad failed to show.");
                            interstitialAds = null;
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    LogUtil.d("TAG", "The ad failed to load.");
                    if (onAdLoadedListener != null) onAdLoadedListener.OnAdFailed();
                    interstitialAds = null;
                }
            });
        } catch (NoClassDefFoundError e) {
            // Reached when the Ads SDK classes can't be loaded; the error is logged and no
            // listener callback fires.
            e.printStackTrace();
        }
    }

    /**
     * Builds an adaptive banner sized to the screen width and starts its load. It returns the view
     * at once, so it can be placed before the ad arrives. Returns null when ads are withheld
     * today.
     */
    public static AdView initAdmob(final Activity activity, final OnAdLoadedListener onAdLoadedListener) {

        if (AdmobUtil.hasAdver(activity)) return null;

        AdView adView = new AdView(activity);
        adView.setAdUnitId(AdmobUtil.ADMOB_ID2);
        adView.setAdSize(AdmobUtil.getAdSize(activity));
        adView.setAdListener(new AdListener() {
            private boolean isClicked = false;

            @Override
            public void onAdLoaded() {
                LogUtil.i("TAG", "onAdLoaded");
                if (onAdLoadedListener != null) onAdLoadedListener.OnAdLoaded();
            }

            public void onAdFailedToLoad(LoadAdError adError) {
                LogUtil.i("TAG", "onAdFailedToLoad");
                if (onAdLoadedListener != null) onAdLoadedListener.OnAdFailed();
            }

            public void onAdOpened() {
                LogUtil.i("TAG", "onAdOpened");
            }

            public void onAdClicked() {
                LogUtil.i("TAG", "onAdClicked");
                AdmobUtil.onAdClicked(activity);
                isClicked = true;
            }

            public void onAdClosed() {
                LogUtil.i("TAG", "onAdClosed");
                // Same rule as the interstitial: only a close that follows a click on this banner
                // can start the daily suppression.
                if (!isClicked) return;
                AdmobUtil.onAdClosed(activity);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return adView;

    }

    /**
     * Converts the display width from pixels to dp for the adaptive size; for example 1080 px at
     * density 2.625 gives 411.4, which the int cast truncates to 411 dp.
     */
    private static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Stamps the click moment under "receivedTime"; commit writes it synchronously.
     */
    private static void onAdClicked(final Activity activity) {
        long currTime = System.currentTimeMillis();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("receivedTime", currTime);
        editor.commit();
    }

    /**
     * Starts the daily suppression when the ad is closed more than five seconds after the click.
     * Example: a click at 100000 ms and a close at 103000 ms test 100000 < 98000, which is false,
     * so nothing happens. A close at 110000 ms tests 100000 < 105000, which is true, so today's
     * date is stored and the banner is removed.
     */
    private static void onAdClosed(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Dev mode never withholds ads.
        if (prefs.getBoolean(AdmobUtil.KEY_DEV_MODE, false)) return;
        long currTime = System.currentTimeMillis();
        // With no stored click the default is the current time, the test below fails and nothing
        // is withheld.
        long receivedTime = prefs.getLong("receivedTime", currTime);
        if (receivedTime < (currTime - (5 * 1000))) {
            Date today = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String date = format.format(today);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("receivedTime", currTime);
            // The date is stored as the yyyyMMdd string parsed to a long, the same form hasAdver
            // compares against.
            editor.putLong("receivedDate", Long.parseLong(date));
            editor.commit();

            int[] ids = {R.id.admob_layout};
            for (int id : ids) {
                LinearLayout ad = activity.findViewById(id);
                if (ad != null) ad.setVisibility(View.GONE);
            }
            // Also destroys the shared banner so makeAdver cannot reuse it; hasAdver then keeps
            // initAdmob from building another today.
            AdmobUtil.onDestroy();
        }
    }

    /**
     * Places the shared banner into this activity's admob_layout container, building it on first
     * use. The container becomes visible once a new banner loads, or at once when an existing
     * attached banner is moved in.
     */
    public static void makeAdver(final Activity activity) {
        // Resumes any existing banner before it is moved into this activity.
        AdmobUtil.onResume();
        try {
            final LinearLayout ad = activity.findViewById(R.id.admob_layout);
            if (ad != null) {
                ViewGroup.LayoutParams params = ad.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ad.setLayoutParams(params);

                // initAdmob returns null while ads are withheld, so admobView stays null and the
                // addView below is skipped.
                if (admobView == null) {
                    admobView = initAdmob(activity, new OnAdLoadedListener() {
                        @Override
                        public void OnAdLoaded() {
                            ad.setVisibility(View.VISIBLE);
                            activity.onWindowFocusChanged(true);
                        }

                        @Override
                        public void OnAdFailed() {
                            // Drops the failed banner, and takes it out of its container, so
                            // the next call builds a fresh one in its place.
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
                    // A view can have only one parent, so the banner is detached from its previous
                    // container before being added here.
                    ad.setVisibility(View.VISIBLE);
                    ((ViewGroup) admobView.getParent()).removeView(admobView);
                }
                // A new banner is added before its load finishes; its container only turns visible
                // in OnAdLoaded.
                if (admobView != null) ad.addView(admobView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onResume and onPause forward the host activity's lifecycle to the shared banner and do
     * nothing when there is none.
     */
    public static void onResume() {
        if (admobView != null) admobView.resume();
    }

    public static void onPause() {
        if (admobView != null) admobView.pause();
    }

    /**
     * Hides and detaches the banner's container, destroys the banner and clears the reference.
     * Errors during teardown are ignored, and admobView is cleared even then.
     */
    public static void onDestroy() {
        if (admobView == null) return;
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

    /**
     * Returns true when ads should be withheld because the stored "receivedDate" equals today, and
     * destroys the banner in that case. In dev mode it returns false and, as a side effect, swaps
     * in the dev unit IDs; the ad loaders rely on that swap before reading ADMOB_ID1 or ADMOB_ID2.
     */
    public static boolean hasAdver(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        boolean _isDevMode = prefs.getBoolean(AdmobUtil.KEY_DEV_MODE, false);
        if (_isDevMode) {
            AdmobUtil.ADMOB_ID1 = DEV_ADMOB_ID1;
            AdmobUtil.ADMOB_ID2 = DEV_ADMOB_ID2;
            return false;
        }
        Date today = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date = format.format(today);
        // The default 0 never equals a formatted date, so with nothing stored ads are allowed.
        long value = prefs.getLong("receivedDate", 0);
        if (value == Long.parseLong(date)) {
            AdmobUtil.onDestroy();
            return true;
        }
        return false;
    }


    /**
     * Non-forced request, subject to the hourly throttle.
     */
    public static void showFullAdver(CommonActivity activity) {
        showFullAdver(activity, false);
    }

    /**
     * Requests an interstitial. Outside dev mode the first call only records "lastTime" and shows
     * nothing. Later calls load an ad when forced, or when more than an hour (1000*60*60 =
     * 3,600,000 ms) has passed since the last loaded ad. In dev mode every call requests an ad.
     */
    public static void showFullAdver(final CommonActivity activity, boolean isForced) {
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        Date today = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        final String date = format.format(today);

        boolean _isDevMode = prefs.getBoolean(AdmobUtil.KEY_DEV_MODE, false);
        if (_isDevMode) {
            AdmobUtil.ADMOB_ID1 = DEV_ADMOB_ID1;
            AdmobUtil.ADMOB_ID2 = DEV_ADMOB_ID2;
        }

        if (!_isDevMode) {
            final long currTime = System.currentTimeMillis();
            long lastTime = prefs.getLong("lastTime", 0);
            // The first call starts the hour without showing anything.
            if (lastTime == 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastTime", currTime);
                editor.commit();
            } else if (isForced || lastTime < (currTime - (1000 * 60 * 60))) {
                // Flags the loading state only while ads are allowed; when they are withheld,
                // showAdmob returns at once and both flags keep their old values.
                if (!AdmobUtil.hasAdver(activity)) {
                    activity.isFullAds = true;
                    AdmobUtil.isFullAdLoading = true;
                }
                AdmobUtil.showAdmob(activity, new OnAdLoadedListener() {
                    @Override
                    public void OnAdLoaded() {
                        SharedPreferences.Editor editor = prefs.edit();
                        // lastTime moves only on a successful load, so after a failed load the
                        // next call tries again without waiting an hour.
                        editor.putLong("lastTime", currTime);
                        editor.commit();
                        boolean isOpened = false;
                        try {
                            if (activity.getApplication() instanceof MyApplication) {
                                isOpened = ((MyApplication) activity.getApplication()).isForeground();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Leaves the loading flag set only while the app is not in the foreground;
                        // if the foreground check throws, the app counts as not open.
                        AdmobUtil.isFullAdLoading = !isOpened;
                    }

                    @Override
                    public void OnAdFailed() {
                        boolean isOpened = false;
                        try {
                            if (activity.getApplication() instanceof MyApplication) {
                                isOpened = ((MyApplication) activity.getApplication()).isForeground();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AdmobUtil.isFullAdLoading = !isOpened;
                    }
                });
            }
            // Everything below runs only in dev mode.
            return;
        }

        if (!AdmobUtil.hasAdver(activity)) {
            activity.isFullAds = true;
            AdmobUtil.isFullAdLoading = true;
        }
        AdmobUtil.showAdmob(activity, new OnAdLoadedListener() {
            @Override
            public void OnAdLoaded() {
                SharedPreferences.Editor editor = prefs.edit();
                // Dev mode stores the load date under "date" and leaves the hourly "lastTime"
                // alone.
                editor.putString("date", date);
                editor.commit();
                boolean isOpened = false;
                try {
                    if (activity.getApplication() instanceof MyApplication) {
                        isOpened = ((MyApplication) activity.getApplication()).isForeground();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AdmobUtil.isFullAdLoading = !isOpened;
            }

            @Override
            public void OnAdFailed() {
                boolean isOpened = false;
                try {
                    if (activity.getApplication() instanceof MyApplication) {
                        isOpened = ((MyApplication) activity.getApplication()).isForeground();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AdmobUtil.isFullAdLoading = !isOpened;
            }
        });
    }

    /**
     * Turns dev mode on only when the given code matches exactly; any other input is ignored, and
     * no method here turns it off again.
     */
    public static void setDevMode(Context context, String code) {
        if (!"12345678910".equals(code)) return;
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AdmobUtil.KEY_DEV_MODE, true);
        editor.commit();
    }

    /**
     * Fetches the update list on a new thread. For the entry whose packageName matches this app,
     * it prompts on the UI thread to update this app or to move to another package. The listener
     * is called on the UI thread afterwards, even when fetching or parsing fails.
     */
    public static void connect(final BaseActivity activity, final ConnectListener connectListener) {
        new Thread(new Runnable() {
            // Written by the UI-thread runnable and read by the final callback; both are posted to
            // the UI thread in that order, so the callback sees the value the update check left.
            private String translateUrl = null;

            @Override
            public void run() {
                try {
                    String result = null;
                    AdmobList item = null;
                    try {
                        result = CommonUtil.downloadUrl(ADMOB_URL);
                        // Any download or parse failure leaves item null and falls through to the
                        // stored copy.
                        item = new Gson().fromJson(result, AdmobList.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Fall back to the stored update list when the download fails
                    if (item == null) {
                        // Falls back to the JSON kept under "update_json"; if that gives no list
                        // too, the loop below throws, the outer catch logs it and the listener
                        // gets null.
                        result = activity.loadString("update_json");
                        item = new Gson().fromJson(result, AdmobList.class);
                    }

                    for (final AdmobList.Data data : item.getDataList()) {
                        LogUtil.e("AdmobUtils", data.toString());
                        // Only the first entry matching this app's package is used; break ends the
                        // scan once its UI work is posted.
                        if (activity.getPackageName().equals(data.getPackageName())) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final String moveingName = data.getMoveingName();
                                    String versionCode = data.getVersionCode();
                                    data.getDownloadPkg();
                                    data.getDownloadApi();
                                    // Kept for the final callback unless the dialog step below
                                    // resets it.
                                    translateUrl = data.getTranslateUrl();

                                    if (versionCode != null && !"".equals(versionCode)) {
                                        try {
                                            final SharedPreferences mPrefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                                            final String lastDate = mPrefs.getString("download", "");

                                            Date today = new Date();
                                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                            final String currentDate = format.format(today);

                                            // A non-empty moveingName makes the prompt forced. It
                                            // skips the version and once-per-day checks, sends the
                                            // user to that package's market page and finishes the
                                            // activity.
                                            final boolean isForce = (moveingName != null && !"".equals(moveingName));

                                            int currCode = CommonUtil.getVersionCode(activity);
                                            int newCode = Integer.parseInt(versionCode.trim());
                                            // Example: installed code 10 with listed code 12
                                            // prompts, while a listed 10 or lower returns here and
                                            // leaves translateUrl set for the callback. A
                                            // non-numeric versionCode throws and is caught below.
                                            if (!isForce && currCode >= newCode) return;
                                            // A normal prompt already answered with OK today is
                                            // not shown again; "download" holds that day.
                                            if (!isForce && lastDate.equals(currentDate)) return;
                                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String pkg = activity.getPackageName();
                                                    // A forced prompt opens the market page for
                                                    // moveingName, a normal one for this app.
                                                    pkg = (isForce) ? moveingName : pkg;
                                                    CommonUtil.goMarket(activity, pkg);
                                                    if (!isForce) {
                                                        SharedPreferences.Editor editor = mPrefs.edit();
                                                        editor.putString("download", currentDate);
                                                        editor.commit();
                                                    } else {
                                                        activity.finish();
                                                    }
                                                }
                                            };
                                            // Returning here also keeps translateUrl for the
                                            // callback.
                                            if (activity.isFinishing()) return;
                                            String isAgree = activity.loadString("agree");
                                            // The dialog appears only when the stored "agree"
                                            // value is "Y".
                                            if ("Y".equals(isAgree)) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                builder.setTitle(R.string.popup_title_noti);
                                                builder.setMessage(R.string.popup_msg_update);
                                                builder.setCancelable(false);
                                                builder.setPositiveButton(R.string.btn_name_ok, listener);
                                                // For a forced prompt Cancel does the same as OK, so
                                                // the non-cancelable dialog can only be left through
                                                // the market redirect.
                                                builder.setNegativeButton(R.string.btn_name_cancel, (!isForce) ? null : listener);
                                                AlertDialog dialog = builder.create();
                                                if (dialog != null && !activity.isFinishing()) dialog.show();
                                            }
                                            // Reaching this point means the update path ran, so
                                            // the listener receives null, not the URL.
                                            translateUrl = null;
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
                    // Posted after any match runnable, so on the UI thread it runs after the
                    // update check.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (connectListener != null) connectListener.onFinish(translateUrl);
                        }
                    });
                }
            }
        }).start();
    }

}
