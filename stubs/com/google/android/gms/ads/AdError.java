/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members that
 * util.AdmobUtil calls. It serves a plain placeholder ad; it never reports a click by itself.
 */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
