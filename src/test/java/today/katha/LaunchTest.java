/*
 * Launches the app the way the home screen does, through the package's launch intent, and checks
 * the hand-off. The splash screen comes first, starts nothing within 150 ms of main-looper time,
 * and then starts MainActivity and finishes itself, and the WebView loads the home URL.
 */
package today.katha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsSplashThenMainOnHomeUrl() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("today.katha");
        Activity splash = AndroidHost.launch(launcher);
        assertTrue(splash instanceof SplashScreenActivity);

        // With the looper clock moved 150 ms and no activity started yet, the splash must wait
        // longer than that before it hands over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        MainActivity main = (MainActivity) AndroidHost.next(splash);
        assertTrue(splash.isFinishing());
        assertEquals("https://app.storyapp.example", shadowOf(main.getWebView()).getLastLoadedUrl());
    }
}
