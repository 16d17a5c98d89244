// Stand-in for the Play Install Referrer connection listener.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    /** Called with the connection's response code. */
    void a(int responseCode);

    /** Called when the service disconnects. */
    void b();
}
