// Stand-in for the ads SDK's ad listener.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded here; the real listener has more callbacks.
 */
public class AdListener {
    /** Called when an ad has loaded. */
    public void onAdLoaded() {
    }
}
