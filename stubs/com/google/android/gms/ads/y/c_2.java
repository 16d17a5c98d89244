// Stand-in for the ads SDK's initialisation listener.
package com.google.android.gms.ads.y;

public interface c_2 {
    /** Called once initialisation is complete. */
    void a(b_2 initializationStatus);
}
