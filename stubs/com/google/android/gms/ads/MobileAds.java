// Stand-in for Google Mobile Ads, which can't be had here: it serves no ad. Initialising reports
// completion at once and is counted.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.y.b_2;
import com.google.android.gms.ads.y.c_2;

public class MobileAds {
    public static int initialisations = 0;

    /** Initialises the ads SDK. */
    public static void a(Context context, c_2 listener) {
        initialisations++;
        listener.a(new b_2());
    }
}
