/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members that
 * util.AdmobUtil calls. It serves a plain placeholder ad; it never reports a click by itself.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A load reports loaded and shows a blank view of the banner's size. A click on the banner reports
 * opened and clicked; the next resume, when the user is back, reports closed.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean isOpened = false;

    public AdView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener == null) return;
                isOpened = true;
                adListener.onAdOpened();
                adListener.onAdClicked();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Always loads and ignores adUnitId, unlike the SDK, which can call onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                View blank = new View(getContext());
                blank.setBackgroundColor(Color.LTGRAY);
                addView(blank, new LayoutParams(LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(getContext())));
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public void resume() {
        if (isOpened && adListener != null) {
            isOpened = false;
            adListener.onAdClosed();
        }
    }

    public void pause() {
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }
}
