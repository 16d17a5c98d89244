// Stand-in for the ads SDK's initialisation status.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the real status maps adapters to states.
 */
public class InitializationStatus {
}
