// Stand-in for Google Mobile Ads, which can't be had here: it serves no ad. Initialising reports
// completion at once and is counted.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static int initialisations = 0;

    /** Initialises the ads SDK. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialisations++;
        // Completes at once, unlike the real SDK.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
