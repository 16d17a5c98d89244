/*
 * Exercises the in-app article screen and the custom-tab path under Robolectric. Each test drives
 * a freshly set-up MainActivity's page bridge, waits for the activity start this causes, and then
 * checks that intent or the ReadMoreActivity launched from it. ReadMoreActivity is also built
 * directly from an intent carrying a "url" or "uid" extra. This checks which addresses reach the
 * top WebView, while the ad WebView receives its HTML in every case.
 */
package today.katha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadMoreTest {
    /**
     * JUnit makes a new instance per test, so these three fields give each test its own
     * MainActivity and bridge.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final JsBridge page = AndroidHost.page(main);

    /**
     * Waits until a start has been recorded, then takes it off the queue with
     * getNextStartedActivity, so a second call returns the following start rather than the same
     * one.
     */
    private Intent started() throws InterruptedException {
        AndroidHost.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static ReadMoreActivity readMore(String url) {
        return readMore("url", url);
    }

    /**
     * setup() carries the activity through create, start and resume, so the WebViews have already
     * been asked to load by the time it returns.
     */
    private static ReadMoreActivity readMore(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadMoreActivity.class).putExtra(extra, value);
        return Robolectric.buildActivity(ReadMoreActivity.class, intent).setup().get();
    }

    /**
     * Yields null when the top WebView was never asked to load a URL, which the rejection case
     * below relies on.
     */
    private static String top(ReadMoreActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.topWebView)).getLastLoadedUrl();
    }

    @Test
    public void openUrlShowsTheArticleWithUpAndClose() throws Exception {
        page.openURL("https://news.example/article");
        ReadMoreActivity readMore = (ReadMoreActivity) AndroidHost.launch(started());
        assertEquals("https://news.example/article", top(readMore));
        WebView ad = readMore.findViewById(R.id.amazonAffiliateAdWebView);
        // The ad is loaded as inline HTML through loadData, not as a URL, so its content is
        // searched for the image name.
        assertTrue(shadowOf(ad).getLastLoadData().data.contains("aff-ad.gif"));
        ActionBar actionBar = readMore.getSupportActionBar();
        assertEquals("", actionBar.getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up navigates to the parent that the manifest names; Android then finishes this screen.
        assertTrue(shadowOf(readMore).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), readMore.getSupportParentActivityIntent().getComponent().getClassName());

        // A new activity is built here because the first one has already been sent up to its
        // parent.
        readMore = readMore("https://news.example/article");
        ViewGroup layout = (ViewGroup) ((ViewGroup) readMore.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the root layout is treated as the close control, and clicking it must
        // finish the screen.
        layout.getChildAt(0).performClick();
        assertTrue(readMore.isFinishing());
    }

    @Test
    public void onlyWebAddressesLoadButTheAdAlwaysDoes() {
        assertEquals("http://news.example/a", top(readMore("http://news.example/a")));
        // A scheme-less address is passed through unchanged rather than rejected.
        assertEquals("news.example/a", top(readMore("news.example/a")));
        assertEquals("https://app.storyfeed.example/abc", top(readMore("uid", "abc")));
        ReadMoreActivity other = readMore("javascript:alert(1)");
        assertNull(top(other));
        assertTrue(shadowOf((WebView) other.findViewById(R.id.amazonAffiliateAdWebView)).getLastLoadData().data.contains("aff-ad.gif"));
    }

    @Test
    public void customTabIsPinnedToChromeElseAPlainViewOpens() throws Exception {
        page.openCustomTab("https://news.example/tab");
        Intent tab = started();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("https://news.example/tab", tab.getDataString());
        // The toolbar colour must equal the app's colorPrimary, and the default of 0 makes a
        // missing extra fail the assertion.
        assertEquals(context.getColor(R.color.colorPrimary), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));

        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // With activity checking on, starting an intent that nothing installed resolves throws.
        // The pinned browser is not installed, but the filter above matches an unpinned https
        // VIEW, which the next call is expected to fall back to.
        shadowOf(context).checkActivities(true);
        page.openCustomTab("https://news.example/tab");
        Intent plain = started();
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertNull(plain.getPackage());
        assertEquals("https://news.example/tab", plain.getDataString());
    }
}
