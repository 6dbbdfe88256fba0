/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members that
 * util.AdmobUtil calls. It serves a plain placeholder ad; it never reports a click by itself.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
