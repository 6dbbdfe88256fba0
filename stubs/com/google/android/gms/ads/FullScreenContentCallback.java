/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members that
 * util.AdmobUtil calls. It serves a plain placeholder ad; it never reports a click by itself.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
