package today.katha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test (Maven runs it only when named with -Dtest=StartApp):
 * launches the manifest's launcher activity as Android would, lets the splash screen hand over,
 * and prints what is then on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Resolves the manifest's launcher activity, and gives null if the package declares none.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("today.katha");
        Activity splash = AndroidHost.launch(launcher);
        System.out.println("Launched: " + splash.getClass().getName());
        // The screen the splash hands over to, whose WebView holds the first loaded page.
        Activity front = AndroidHost.next(splash);
        WebView webView = front.findViewById(R.id.webview);
        System.out.println("In front: " + front.getClass().getName());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
