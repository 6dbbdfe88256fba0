/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members that
 * util.AdmobUtil calls. It serves a plain placeholder ad; it never reports a click by itself.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
