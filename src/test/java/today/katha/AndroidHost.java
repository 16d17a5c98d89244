package today.katha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start command: it resolves an intent through the
 * manifest to the activity that Android would start, and follows one activity to the next.
 */
class AndroidHost {
    static Activity launch(Intent intent) throws ClassNotFoundException {
        // resolveActivity gives null when no manifest entry matches the intent, and the next line
        // then throws a NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The bridge that MainActivity gives the page as its `Android` object. */
    static JsBridge page(Activity main) {
        return (JsBridge) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    /** Runs the main thread until `from` starts an activity, and starts that one. */
    static Activity next(Activity from) throws Exception {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Runs the main thread, while other threads work, until the condition holds (5 s at most). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms of main-looper time make the 5 s; the 1 ms real sleep lets other
        // threads run between rounds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        // Checked once more, because the last round may have made it true.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
