/*
 * Checks the calls that MainActivity's page makes through JsBridge: the install referrer, read
 * once, saved and reported over HTTP, analytics events, the banner and interstitial ads, the
 * version and background state, a toast, quitting, and the battery optimisation settings. The
 * store app and its referrer service are registered in Robolectric's package manager, so the
 * referrer client binds to them as it would on a device.
 */
package today.katha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    /**
     * The report the app should request, with the referrer appended URL-encoded.
     */
    private static final String REPORT = "http://api-in.storyapp.example/api/v1/items/install_referral?referrer_url=";
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("katha.today", 0);

    private static final ComponentName REFERRER_SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    /** Installs a Play Store whose install referrer service answers with the referrer. */
    private void playStore(String referrer) throws Exception {
        // The store package is installed, its service declared with the bind action's intent
        // filter, and a binder registered for bindService; its override returns install_referrer
        // set to the argument.
        PackageInfo store = new PackageInfo();
        store.packageName = REFERRER_SERVICE.getPackageName();
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.setLongVersionCode(80837300);
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(store);
        packages.addServiceIfNotPresent(REFERRER_SERVICE);
        packages.addIntentFilterForService(REFERRER_SERVICE, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(context).setComponentNameAndServiceForBindService(REFERRER_SERVICE, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void installReferrerIsStoredAndReportedOnce() throws Exception {
        try (LocalServer server = new LocalServer()) {
            playStore("utm_source=news&x=1");
            JsBridge page = AndroidHost.page(launch());
            // The referrer is read during launch, so the bridge has it and the saved flag is set
            // by the time setup returns.
            assertEquals("utm_source=news&x=1", page.getReferrer());
            assertTrue(prefs.getBoolean("installReferrerSaved", false));
            // Encoding turns = into %3D and & into %26, so utm_source=news&x=1 is sent as
            // utm_source%3Dnews%26x%3D1.
            String report = REPORT + "utm_source%3Dnews%26x%3D1";
            // A proxied request line carries the absolute URL, which is the key it is stored
            // under; the report must carry the client key header.
            AndroidHost.until(() -> server.requests.containsKey(report));
            assertEquals("apikey", server.requests.get(report).getFirst("X-KATHA-CORE-CLIENT-KEY"));

            // Once saved, a later store answer is ignored, and the second launch still gives the
            // first referrer.
            playStore("later");
            assertEquals("utm_source=news&x=1", AndroidHost.page(launch()).getReferrer());
        }
    }

    @Test
    public void unavailableReferrerServiceIsAskedAgain() throws Exception {
        playStore("later");
        // The service can't be bound, so the bridge gives blank; the flag is written false, not
        // just absent, since the default given is true.
        shadowOf(context).declareComponentUnbindable(REFERRER_SERVICE);
        assertEquals("blank", AndroidHost.page(launch()).getReferrer());
        assertFalse(prefs.getBoolean("installReferrerSaved", true));
    }

    @Test
    public void unsupportedReferrerIsNotAskedAgain() throws Exception {
        // With no store at the first launch, the referrer is still marked saved, so a store added
        // later is never asked.
        launch();
        assertTrue(prefs.getBoolean("installReferrerSaved", false));
        playStore("later");
        assertEquals("blank", AndroidHost.page(launch()).getReferrer());
    }

    @Test
    public void eventsReachTheirAnalytics() throws Exception {
        // The Facebook SDK logs each app event that it creates.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        JsBridge page = AndroidHost.page(launch());
        page.logFirebaseEvent("story_read");
        page.logFacebookEvent("fb_story_read");
        // One poll covers both: the analytics event list and the log line that quotes the other
        // event.
        AndroidHost.until(() -> FirebaseAnalytics.getInstance(context).events.contains("story_read")
                && ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("\"fb_story_read\"")));
    }

    @Test
    public void adsShowOnceLoadedAndHideWhenOff() {
        // These are static counters, so the test compares against values taken before launch.
        int initialised = MobileAds.initialisations;
        int shown = InterstitialAd.shown;
        MainActivity main = launch();
        assertEquals(initialised + 1, MobileAds.initialisations);
        View banner = main.findViewById(R.id.genericBottomBannerAdView);

        // The banner stays invisible until the looper runs, then shows; off hides it at once.
        AndroidHost.page(main).toggleAd("on");
        assertEquals(View.INVISIBLE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        AndroidHost.page(main).toggleAd("off");
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // The interstitial is counted only after the looper runs, and only once.
        AndroidHost.page(main).toggleInterstitialAd("on");
        assertEquals(shown, InterstitialAd.shown);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, InterstitialAd.shown);
    }

    @Test
    public void pageReadsTheAppAndCommandsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        JsBridge page = AndroidHost.page(main);
        assertEquals("1.0", page.getCurrentAppVersion());
        assertFalse(page.isAppInBackground());
        controller.pause();
        assertTrue(page.isAppInBackground());
        controller.resume();
        assertFalse(page.isAppInBackground());

        page.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Quitting moves the task back; the settings screen starts later, so it is awaited before
        // its action is checked.
        page.quitApplication();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        page.triggerBatteryOptimization();
        AndroidHost.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }
}
