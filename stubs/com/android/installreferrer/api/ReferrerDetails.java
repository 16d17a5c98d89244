// Stand-in for the Play Install Referrer details.
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;

    public ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    /** The install referrer. */
    public String a() {
        return installReferrer;
    }
}
