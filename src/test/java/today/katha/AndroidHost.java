package today.katha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Plays Android's part for the tests and the start command: it resolves an intent through the
 * manifest to the activity that Android would start, and follows one activity to the next.
 */
class AndroidHost {
    static Activity launch(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main thread until `from` starts an activity (5 s at most), and starts that one. */
    static Activity next(Activity from) throws Exception {
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) return launch(started);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        throw new AssertionError(from + " started no activity");
    }
}
