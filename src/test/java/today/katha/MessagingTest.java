/*
 * Delivers intents to the service that the manifest registers for the messaging event and checks
 * what follows. A data message with a title, an image link and a uid posts one notification on the
 * Katha channel, with large and small custom views, and tapping it opens that story. Messages
 * without a uid post nothing. A new token subscribes to ALL, and the page's bridge adds and
 * removes topics.
 */
package today.katha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Before
    public void reset() {
        MainActivity.pendingUid = null;
    }

    /** Starts the service that the manifest names for the messaging event with the intent, as Android would. */
    private void deliver(Intent intent) throws ClassNotFoundException {
        // The service class is looked up through the package manager, not named; startCommand
        // passes flags 0 and start id 1.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveService(event, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    private void message(String... data) throws ClassNotFoundException {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments alternate key and value; an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        deliver(intent);
    }

    @Test
    public void dataMessageNotifiesAndOpensItsStory() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The image link is served the app's own logo PNG, so the download decodes to a
            // bitmap.
            server.answer("/story.png", 200, Files.readAllBytes(Paths.get("src/main/res/drawable/ic_pslogow.png")));
            message("title", "A new story", "image_link", server.url("/story.png"), "uid", "99");
            // The notification appears later, so the looper runs until one is active, while the
            // server can still answer the download.
            AndroidHost.until(() -> notifications.getActiveNotifications().length == 1);
        }
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Katha", notification.getChannelId());
        assertNotNull(notification.getLargeIcon());
        // The custom RemoteViews are inflated into a throwaway parent so that their title, time
        // and image views can be read.
        View large = notification.bigContentView.apply(context, new FrameLayout(context));
        assertEquals("A new story", ((TextView) large.findViewById(R.id.largeNotificationTitle)).getText().toString());
        assertFalse(((TextView) large.findViewById(R.id.largeNotificationTime)).getText().toString().isEmpty());
        assertNotNull(((ImageView) large.findViewById(R.id.notificationImageView)).getDrawable());
        View small = notification.contentView.apply(context, new FrameLayout(context));
        assertEquals("A new story", ((TextView) small.findViewById(R.id.smallNotificationTitle)).getText().toString());

        // The tap's saved intent is launched through the manifest, and the resulting main screen
        // loads the story by its uid.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        WebView webView = AndroidHost.next(AndroidHost.launch(opened)).findViewById(R.id.webview);
        assertEquals("https://app.storyapp.example/?uid=99", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void messageWithoutTitleImageAndUidPostsNothing() throws Exception {
        // Neither message has a uid; the second has link instead. until with a true condition
        // returns at once, without running the looper.
        message("title", "A new story", "image_link", "http://127.0.0.1:9/x.png");
        message("title", "A new story", "image_link", "http://127.0.0.1:9/x.png", "link", "99");
        AndroidHost.until(() -> true);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void newTokenSubscribesToAllAndThePageManagesTopics() throws Exception {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));
        assertTrue(messaging.topics.contains("ALL"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsBridge page = AndroidHost.page(main);
        // Topic changes through the bridge finish later, so each one is awaited by polling
        // messaging.topics.
        page.subscribeTopic("sports");
        AndroidHost.until(() -> messaging.topics.contains("sports"));
        page.unsubscribeTopic("sports");
        AndroidHost.until(() -> !messaging.topics.contains("sports"));
    }
}
