// Stand-in for the ads SDK's initialisation listener.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    /** Called once initialisation is complete. */
    void onInitializationComplete(InitializationStatus initializationStatus);
}
