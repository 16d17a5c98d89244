// Stand-in for the ads SDK's full-screen ad: it serves no ad. A load completes on the main thread
// after the caller returns, and then tells the listener; the ads shown are counted.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;
    public String adUnitId;
    public static int shown = 0;

    public InterstitialAd(Context context) {
    }

    /** Sets the ad unit id. */
    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    /** Loads an ad. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    /** Sets the ad listener. */
    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Whether an ad is loaded. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad. */
    public void show() {
        // Counted even when nothing is loaded.
        shown++;
        loaded = false;
    }
}
