/*
 * Enters the app as Android would, through intents resolved with AndroidHost, and checks which URL
 * MainActivity's WebView loads for notification extras, shared links, short links and a plain
 * launch. Further tests cover the saved theme, the splash's hand-off on resume, the dialog shown
 * without a network, the back key, and the dismiss broadcast on destroy. MainActivity.pendingUid
 * is static and outlives a test, so it is cleared before each one.
 */
package today.katha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String HOME = "https://app.storyapp.example";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        MainActivity.pendingUid = null;
    }

    private static String lastUrl(Activity main) {
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Sends a VIEW intent as a browser would hand over a link; the manifest picks the receiving
     * activity, and the activity that it starts is returned.
     */
    private Activity openLink(String link) throws Exception {
        return AndroidHost.next(AndroidHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }

    private static int background(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void notificationUidOpensItsStoryOnce() throws Exception {
        // Targets the splash directly, carrying only a uid extra.
        Intent fromNotification = new Intent(context, SplashScreenActivity.class).putExtra("uid", "42");
        Activity main = AndroidHost.next(AndroidHost.launch(fromNotification));

        // The url extra passed on is tagged source=notification, but the WebView loads the address
        // without that tag, and pendingUid is null afterwards.
        assertEquals(HOME + "/?uid=42&source=notification", main.getIntent().getStringExtra("url"));
        assertTrue(FirebaseAnalytics.getInstance(context).events.contains("event_notification_open"));
        assertEquals(HOME + "/?uid=42", lastUrl(main));
        assertNull(MainActivity.pendingUid);
    }

    @Test
    public void linkWithUidOpensTheSharedStory() throws Exception {
        Activity main = openLink("https://app.storyfeed.example/?uid=7");
        assertEquals(HOME + "/?uid=7&source=share", main.getIntent().getStringExtra("url"));
        assertEquals(HOME + "/?uid=7", lastUrl(main));
    }

    @Test
    public void shortLinkIsResolvedToItsStory() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Every outside host is proxied to the local server, so the short link gets a 302 to a
            // story path, and 42, the last segment of that path, becomes the uid.
            server.answer("/abc", 302, new byte[0], "Location", "http://app.storyfeed.example/s/42")
                    .answer("/s/42", 200, "story".getBytes(StandardCharsets.UTF_8));
            Activity main = openLink("http://link.storyfeed.example/abc");
            assertEquals(HOME + "/?uid=42&source=share", main.getIntent().getStringExtra("url"));
            assertEquals(HOME + "/?uid=42", lastUrl(main));

            // A link that resolves to a single path segment carries no uid.
            server.answer("/home", 200, "home".getBytes(StandardCharsets.UTF_8));
            main = openLink("http://link.storyfeed.example/home");
            assertEquals(HOME, lastUrl(main));
        }
    }

    @Test
    public void unresolvableShortLinkOpensTheBaseUrl() throws Exception {
        // A server that has stopped: the short link's host can't be reached.
        new LocalServer().close();
        // Closing the server leaves the proxy properties pointing at its port, so the request
        // fails and the app falls back to HOME with no source tag.
        Activity main = openLink("https://link.storyfeed.example/abc");
        assertEquals(HOME, main.getIntent().getStringExtra("url"));
        assertEquals(HOME, lastUrl(main));
        assertNull(MainActivity.pendingUid);
    }

    @Test
    public void savedDarkThemeColoursSplashAndMain() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("today.katha");
        Activity splash = AndroidHost.launch(launcher);
        int light = context.getColor(R.color.kathaLight);
        assertEquals(light, background(splash, R.id.splashScreenLayout));
        Activity main = AndroidHost.next(splash);
        assertEquals(light, background(main, R.id.mainLayout));

        JsBridge page = AndroidHost.page(main);
        page.setTheme("dark");
        // The bridge call is not awaited, so the test polls the stored preference, running the
        // looper, before it relaunches.
        AndroidHost.until(() -> "dark".equals(context.getSharedPreferences("katha.today", 0).getString("theme", null)));

        int dark = context.getColor(R.color.kathaDark);
        // A fresh launch must read the saved value: both the splash layout and the main layout now
        // use kathaDark.
        splash = AndroidHost.launch(launcher);
        assertEquals(dark, background(splash, R.id.splashScreenLayout));
        assertEquals(dark, background(AndroidHost.next(splash), R.id.mainLayout));
    }

    @Test
    public void splashHandsOverAgainOnResumeAfterPause() {
        // Setup runs the splash to resumed with nothing started yet; a pause and resume then makes
        // it start MainActivity.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        splash.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void urlExtraLoadsOnlyWhenHttpsOnTheHomeHost() {
        // Each row holds the url extra and the URL expected to load. Only https on the home host
        // passes; plain http on that host, or any other host, falls back to HOME.
        String[][] cases = {
                {HOME + "/story/1", HOME + "/story/1"},
                {"http://app.storyapp.example/story/1", HOME},
                {"https://elsewhere.example/story/1", HOME},
        };
        for (String[] c : cases) {
            Intent intent = new Intent(context, MainActivity.class).putExtra("url", c[0]);
            assertEquals(c[0], c[1], lastUrl(Robolectric.buildActivity(MainActivity.class, intent).setup().get()));
        }
    }

    @Test
    public void withoutNetworkRetryLoadsOnceNetworkIsBack() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network at creation, the WebView stays hidden with nothing loaded, and a
        // dialog that can't be cancelled is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        assertEquals(View.GONE, webView.getVisibility());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        // The saved NetworkInfo is restored before the positive button is pressed; idling lets the
        // retry show the WebView and load HOME.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesToThePageAndDestroyDismissesTheNotification() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // PageKeys replaces the static webView, so the back press is expected to reach the page as
        // KEYCODE_Q, not finish the activity.
        PageKeys page = PageKeys.install(controller.get());
        controller.get().onBackPressed();
        assertEquals(KeyEvent.KEYCODE_Q, (int) page.keys.get(page.keys.size() - 1));
        assertFalse(controller.get().isFinishing());

        // The flag is cleared first, so a true value after destroy comes from this run, as does
        // the first broadcast, dismiss.
        MainActivity.notificationDismissed = false;
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dismiss", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(MainActivity.notificationDismissed);
    }
}
