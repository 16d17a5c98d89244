/*
 * Checks the page's sharing calls end to end under Robolectric. A LocalServer serves the bytes to
 * download, MainActivity's bridge triggers the share, and started() takes the resulting intent off
 * Robolectric's queue. The tests check the chooser or target package, the FileProvider URI, and
 * the file written to external storage. Beyond the intent, they also check the key codes sent to
 * the page, the wake lock and, for failures, the error toast. Setup clears FileProvider's static
 * root cache before each test, and teardown closes the server.
 */
package today.katha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * These are the bytes the server returns, compared byte for byte with the file that the share
     * writes.
     */
    private static final byte[] FILE = "picture bytes".getBytes(StandardCharsets.UTF_8);
    private final Application context = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private MainActivity main;
    private JsBridge page;
    private PageKeys keys;

    @Before
    public void openMain() throws Exception {
        // FileProvider keeps its roots in a static cache, and each Robolectric test has its own files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // "/file" answers 200 with FILE, while "/cut" is registered through cut() and serves as
        // one of the failing downloads below.
        server = new LocalServer().answer("/file", 200, FILE).cut("/cut", FILE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = AndroidHost.page(main);
        // keys records the key codes dispatched to the page, so a share's effect on the page can
        // be asserted.
        keys = PageKeys.install(main);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Intent started() throws InterruptedException {
        AndroidHost.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Registers an installed package with only a name, which is enough for the package-choice
     * logic to see it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void screenshotIsDownloadedAndSharedThroughTheChooser() throws Exception {
        page.shareScreenshot(server.url("/file"), "Read this");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read this", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("today.katha.fileprovider", stream.getAuthority());
        // The name is "Storyfeed_", exactly ten characters and the type as extension, for example
        // Storyfeed_0123456789.jpeg.
        assertTrue(stream.getLastPathSegment().matches("Storyfeed_.{10}\\.jpeg"));
        // The shared URI's last segment names a file directly in the external files directory, and
        // its content must equal what the server sent.
        assertArrayEquals(FILE, Files.readAllBytes(new File(context.getExternalFilesDir(null), stream.getLastPathSegment()).toPath()));
        // Exactly W then E must reach the page, in that order and with nothing else.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E), keys.keys);
        // The wake lock taken for the download has to be released once the share is handed off.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void videoGoesToWhatsAppThenWhatsAppBusiness() throws Exception {
        // Only the fallback package is installed here, so the video must go to it.
        install("com.whatsapp.w4b");
        page.shareVideo(server.url("/file"), "Watch");
        Intent share = started();
        assertEquals("com.whatsapp.w4b", share.getPackage());
        assertTrue(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getLastPathSegment().endsWith(".mp4"));

        // Installations accumulate within a test, so both packages are now present and the
        // first-choice package must win.
        install("com.whatsapp");
        page.shareVideo(server.url("/file"), "Watch");
        assertEquals("com.whatsapp", started().getPackage());
    }

    @Test
    public void failedDownloadToastsAnError() throws Exception {
        List<String> urls = Arrays.asList(server.url("/missing"), "http://127.0.0.1:9/file", server.url("/cut"));
        for (String url : urls) {
            // The toast is reset on each pass, so the wait below sees only this attempt's toast.
            ShadowToast.reset();
            page.shareScreenshot(url, "Read this");
            AndroidHost.until(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Error Sharing File", ShadowToast.getTextOfLatestToast());
            // A failed download must start nothing, and getNextStartedActivity returns null when
            // no start is queued.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void cancelledShareReleasesTheWakeLock() throws Exception {
        // The task is built directly with type "jpeg" so it can be cancelled right after it
        // starts.
        FileShareTask task = new FileShareTask(main, "Read this", main.getWebView(), "jpeg");
        task.execute(server.url("/file"));
        task.cancel(true);
        // Cancelling mid-download must still release the wake lock, and no share may follow.
        AndroidHost.until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void urlIsSharedAsTextThroughTheChooser() throws Exception {
        page.shareURL("https://app.storyapp.example/?uid=5");
        Intent chooser = started();
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The URL goes out unchanged as plain text, with no file or stream attached.
        assertEquals("https://app.storyapp.example/?uid=5", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
