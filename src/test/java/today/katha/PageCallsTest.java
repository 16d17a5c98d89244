package today.katha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.facebook.c0.g_2;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    private static final String REPORT = "http://api-in.storyapp.example/api/v1/items/install_referral?referrer_url=";
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("katha.today", 0);

    @Before
    @After
    public void noReferrer() {
        InstallReferrerClient.answer(InstallReferrerResponse.SERVICE_UNAVAILABLE, null);
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void installReferrerIsAskedUntilAnsweredThenStoredAndReported() throws Exception {
        try (LocalServer server = new LocalServer()) {
            assertEquals("blank", AndroidHost.page(launch()).getReferrer());
            assertFalse(prefs.getBoolean("installReferrerSaved", true));

            InstallReferrerClient.answer(InstallReferrerResponse.OK, "utm_source=news&x=1");
            JsBridge page = AndroidHost.page(launch());
            assertEquals("utm_source=news&x=1", page.getReferrer());
            assertTrue(prefs.getBoolean("installReferrerSaved", false));
            String report = REPORT + "utm_source%3Dnews%26x%3D1";
            AndroidHost.until(() -> server.requests.containsKey(report));
            assertEquals("apikey", server.requests.get(report).getFirst("X-KATHA-CORE-CLIENT-KEY"));

            InstallReferrerClient.answer(InstallReferrerResponse.OK, "later");
            assertEquals("utm_source=news&x=1", AndroidHost.page(launch()).getReferrer());
        }
    }

    @Test
    public void unsupportedReferrerIsNotAskedAgain() {
        InstallReferrerClient.answer(InstallReferrerResponse.FEATURE_NOT_SUPPORTED, null);
        launch();
        assertTrue(prefs.getBoolean("installReferrerSaved", false));
        InstallReferrerClient.answer(InstallReferrerResponse.OK, "later");
        assertEquals("blank", AndroidHost.page(launch()).getReferrer());
    }

    @Test
    public void eventsReachTheirAnalytics() throws Exception {
        JsBridge page = AndroidHost.page(launch());
        page.logFirebaseEvent("story_read");
        page.logFacebookEvent("fb_story_read");
        AndroidHost.until(() -> FirebaseAnalytics.getInstance(context).events.contains("story_read")
                && g_2.events.contains("fb_story_read"));
    }

    @Test
    public void adsShowOnceLoadedAndHideWhenOff() {
        int initialised = MobileAds.initialisations;
        int shown = InterstitialAd.shown;
        MainActivity main = launch();
        assertEquals(initialised + 1, MobileAds.initialisations);
        View banner = main.findViewById(R.id.genericBottomBannerAdView);

        AndroidHost.page(main).toggleAd("on");
        assertEquals(View.INVISIBLE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        AndroidHost.page(main).toggleAd("off");
        assertEquals(View.INVISIBLE, banner.getVisibility());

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
        page.quitApplication();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        page.triggerBatteryOptimization();
        AndroidHost.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }
}
