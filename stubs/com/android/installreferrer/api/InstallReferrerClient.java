// Stand-in for the Play Install Referrer client, which can't be had here. Like a device without the
// store, it has no referrer to give and answers that the service is unavailable; only a test's own
// call to answer(...) gives it a response code and a referrer.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {
    private static int responseCode = InstallReferrerResponse.SERVICE_UNAVAILABLE;
    private static String referrer = null;

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    public static final class Builder {
        /** Builds the client. */
        public InstallReferrerClient a() {
            return new InstallReferrerClient();
        }
    }

    /** Sets what the next connections answer. */
    public static void answer(int code, String installReferrer) {
        responseCode = code;
        referrer = installReferrer;
    }

    /** Gives a builder for a context. */
    public static Builder b(Context context) {
        return new Builder();
    }

    /** Starts the connection and reports its result to the listener. */
    public void c(InstallReferrerStateListener listener) {
        listener.a(responseCode);
    }

    /** Gives the install referrer once connected. */
    public ReferrerDetails a() throws RemoteException {
        if (responseCode != InstallReferrerResponse.OK) throw new RemoteException("not connected");
        return new ReferrerDetails(referrer);
    }
}
