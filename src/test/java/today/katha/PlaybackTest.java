/*
 * Drives background playback. The page reports title, image and playing state through JsBridge
 * into MainActivity's static fields, and pausing the activity starts ForegroundService. The
 * service's media notification, with its previous, play/pause, next and delete actions, is checked
 * against the keys sent to the page and the events logged. Static state is reset before each test,
 * PageKeys records the keys, and LocalServer serves the artwork and is closed after each test.
 */
package today.katha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Expected as currentImageUrl after the previous action.
     */
    private static final String DEFAULT_IMAGE = "https://storage.storyapp.example/8iGxtT32keLR1pWL3d93w91y";
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /**
     * The live event list; tests read its last entry or look for an event in it.
     */
    private final List<String> events = FirebaseAnalytics.getInstance(context).events;
    private LocalServer server;
    private String imageUrl;
    private ActivityController<MainActivity> main;
    private JsBridge page;
    private PageKeys keys;

    @Before
    public void openMain() throws Exception {
        // These statics decide whether pausing starts the service, so a value left by an earlier
        // test would change the outcome.
        MainActivity.isPlaying = null;
        MainActivity.notificationDismissed = false;
        MainActivity.serviceInstance = null;
        // The artwork is the app's logo PNG; its cached bitmap is later expected to be 100 pixels
        // wide.
        server = new LocalServer().answer("/art.png", 200, Files.readAllBytes(Paths.get("src/main/res/drawable/ic_pslogow.png")));
        imageUrl = server.url("/art.png");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        page = AndroidHost.page(main.get());
        // Installed after setup, so it replaces the static webView that the activity set.
        keys = PageKeys.install(main.get());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The page plays a story, then the app goes to the background and Android starts the service it asks for. */
    private ForegroundService playInBackground() throws Exception {
        page.setCurrentNewsTitle("Story one");
        page.cacheImage(imageUrl);
        page.setCurrentNewsImageUrl(imageUrl);
        page.setAudioPlaying("true");
        // The bridge applies these later, so the looper runs until the bitmap is cached and the
        // title, image and playing state are all set.
        AndroidHost.until(() -> MainActivity.bitmapCache.containsKey(imageUrl) && imageUrl.equals(MainActivity.currentImageUrl)
                && "Story one".equals(MainActivity.currentTitle) && Boolean.TRUE.equals(MainActivity.isPlaying));
        main.pause();
        // The start is only recorded, so the test builds the service from that intent itself,
        // after listing it as running in the foreground.
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, ForegroundService.class);
        running.foreground = true;
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        ForegroundService service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1).get();
        // The update that onStartCommand hands to a thread replaces the foreground notification.
        AndroidHost.until(() -> shown() != null && shown() != shadowOf(service).getLastForegroundNotification());
        return service;
    }

    /**
     * Notification id 1, or null once it is cancelled.
     */
    private Notification shown() {
        return shadowOf(notifications).getNotification(1);
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void backgroundShowsMediaNotificationAndResumeStopsIt() throws Exception {
        ForegroundService service = playInBackground();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("ForegroundServiceChannel", notification.getChannelId());
        assertEquals("Story one", title(notification));
        assertEquals(100, MainActivity.bitmapCache.get(imageUrl).getWidth());
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        String[] buttons = {"Prev", "Pause", "Next"};
        // While playing, the actions run Prev, Pause, Next, and the delete intent carries dismiss;
        // resuming then stops the service.
        for (int i = 0; i < 3; i++) assertEquals(buttons[i], notification.actions[i].title.toString());
        assertEquals("dismiss", shadowOf(notification.deleteIntent).getSavedIntent().getAction());

        main.resume();
        assertEquals(ForegroundService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void noPlayingStateOrADismissKeepsTheServiceOff() {
        // With isPlaying null no service starts; with playing true but dismissed, none starts
        // either.
        main.pause();
        assertNull(shadowOf(context).getNextStartedService());
        main.resume();
        MainActivity.isPlaying = true;
        MainActivity.notificationDismissed = true;
        main.pause();
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void stateCallsRebuildTheNotificationUntilDismissed() throws Exception {
        playInBackground();
        // Each state call rebuilds notification 1: false relabels the middle action Play, and a
        // null title shows Loading....
        page.setAudioPlaying("false");
        AndroidHost.until(() -> "Play".contentEquals(shown().actions[1].title));
        page.setCurrentNewsTitle(null);
        AndroidHost.until(() -> "Loading...".equals(title(shown())));

        // Dismissing sets the flag but keeps the notification until the next state call, here
        // hasNext, removes it.
        page.setIsDismissed("true");
        AndroidHost.until(() -> MainActivity.notificationDismissed);
        assertNotNull(shown());
        page.hasNext("true");
        AndroidHost.until(() -> shown() == null);
    }

    @Test
    public void dismissButtonStopsEverything() throws Exception {
        playInBackground();
        // The delete intent sends KEYCODE_R, stops the service, cancels the notification and logs
        // the close event last.
        shown().deleteIntent.send();
        AndroidHost.until(() -> MainActivity.notificationDismissed);
        assertEquals(KeyEvent.KEYCODE_R, (int) keys.keys.get(keys.keys.size() - 1));
        assertEquals(ForegroundService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertNull(shown());
        assertEquals("event_bg_close_button", events.get(events.size() - 1));
    }

    @Test
    public void toggleAndSkipButtonsFollowThePlayingState() throws Exception {
        playInBackground();
        Notification.Action[] actions = shown().actions;
        // The middle action follows isPlaying when tapped: KEYCODE_R while playing, KEYCODE_T once
        // it is set false.
        actions[1].actionIntent.send();
        AndroidHost.until(() -> events.contains("event_bg_pause_button"));
        assertEquals(KeyEvent.KEYCODE_R, (int) keys.keys.get(keys.keys.size() - 1));
        MainActivity.isPlaying = false;
        actions[1].actionIntent.send();
        AndroidHost.until(() -> events.contains("event_bg_play_button"));
        assertEquals(KeyEvent.KEYCODE_T, (int) keys.keys.get(keys.keys.size() - 1));

        // Prev sends KEYCODE_F and resets currentImageUrl to DEFAULT_IMAGE; Next sends KEYCODE_G.
        actions[0].actionIntent.send();
        AndroidHost.until(() -> events.contains("event_bg_prev_button"));
        assertEquals(KeyEvent.KEYCODE_F, (int) keys.keys.get(keys.keys.size() - 1));
        assertEquals(DEFAULT_IMAGE, MainActivity.currentImageUrl);
        actions[2].actionIntent.send();
        AndroidHost.until(() -> events.contains("event_bg_next_button"));
        assertEquals(KeyEvent.KEYCODE_G, (int) keys.keys.get(keys.keys.size() - 1));

        // With isPlaying null, Next and Prev add no key and no event; until(() -> true) returns
        // without idling.
        MainActivity.isPlaying = null;
        int keysBefore = keys.keys.size();
        int eventsBefore = events.size();
        actions[2].actionIntent.send();
        actions[0].actionIntent.send();
        AndroidHost.until(() -> true);
        assertEquals(keysBefore, keys.keys.size());
        assertEquals(eventsBefore, events.size());
    }
}
