/*
 * Keeps a media-style notification alive as a foreground service while audio plays in the
 * background. It reads the title, image URL, artwork cache and play state from static fields on
 * MainActivity. onCreate prepares a media session, the notification channel, a media style tied to
 * the session token and a default artwork bitmap. onStartCommand builds the notification, promotes
 * the service with id 1 and then calls updateNotification. That call runs on its own thread and
 * either cancels notification 1 or rebuilds it, pushes metadata to the session and reposts it. The
 * Prev, Play/Pause and Next buttons and the swipe-away action all broadcast to
 * NotificationEventReceiver.
 */
package today.katha;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ForegroundService extends Service {

    /**
     * Its token is handed to mediaStyle so the notification is shown as media controls;
     * updateNotification replaces its metadata on every call.
     */
    private MediaSessionCompat mediaSession;
    private androidx.media.app.NotificationCompat.MediaStyle mediaStyle;
    /**
     * Holds the builder from the latest buildNotification call and is overwritten on each rebuild.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Fetched once in onCreate and used as album art when bitmapCache has nothing for the current
     * image URL; it is null if the download failed.
     */
    private Bitmap defaultArt;

    /**
     * On API 26 and later a notification must name an existing channel, so this id must match the
     * one buildNotification passes to its builder; creating the same id again does not add a
     * second channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ForegroundServiceChannel";
            String CHANNEL_NAME = "Storyapp Audio";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME, importance);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Fires when the user swipes the notification away. FLAG_CANCEL_CURRENT discards an earlier
     * matching PendingIntent so a fresh one is issued.
     */
    private PendingIntent createDismissIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction("dismiss");
        return PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * All four broadcasts use request code 1, but their actions differ, so each one stays a
     * separate PendingIntent.
     */
    private NotificationCompat.Action createNextAction(Context context, int requestCode) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction("next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.baseline_skip_next_24, "Next", nextPendingIntent);
    }

    private NotificationCompat.Action createPrevAction(Context context, int requestCode) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction("prev");
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.baseline_skip_previous_24, "Prev", prevPendingIntent);
    }

    /**
     * The label and icon are fixed when the action is built. A null or false isPlaying gives Play
     * and only true gives Pause, so the notification must be rebuilt after the state changes.
     */
    private NotificationCompat.Action createToggleAction(Context context, int requestCode) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction("toggle");
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String actionText = "Play";
        int icon = R.drawable.baseline_play_arrow_24;

        // isPlaying is a nullable Boolean, so the null check prevents an unboxing exception before
        // the page has reported any state.
        if(MainActivity.isPlaying != null && MainActivity.isPlaying)
        {
            icon = R.drawable.baseline_pause_24;
            actionText = "Pause";
        }

        return new NotificationCompat.Action(icon, actionText, togglePendingIntent);
    }

    /**
     * Tapping the body reopens MainActivity. setOnlyAlertOnce and setSilent keep the repeated
     * reposts under id 1 from making a sound.
     */
    private Notification buildNotification()
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, "ForegroundServiceChannel");
        builder.setSmallIcon(R.drawable.ic_pslogow);
        builder.setOnlyAlertOnce(true);
        builder.setSilent(true);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory("transport");
        builder.setContentTitle(MainActivity.currentTitle);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(MainActivity.currentTitle);
        builder.setDeleteIntent(createDismissIntent(this, 1));
        // The order in which the actions are added gives them indices 0, 1 and 2 (prev, toggle,
        // next), which setShowActionsInCompactView in onCreate relies on.
        builder.addAction(createPrevAction(this, 1));
        builder.addAction(createToggleAction(this, 1));
        builder.addAction(createNextAction(this, 1));
        builder.setStyle(mediaStyle);
        // A cache miss for currentImageUrl returns null, and then no large icon is shown.
        builder.setLargeIcon(MainActivity.bitmapCache.get(MainActivity.currentImageUrl));
        this.notificationBuilder = builder;
        return builder.build();
    }

    /**
     * Matches running services by class name and returns the foreground flag of the first match,
     * or false if none matches.
     */
    public static boolean isServiceForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    /**
     * Blocks while it connects and decodes. Any exception, such as a malformed URL or an I/O or
     * HTTP error, gives null, and so does a stream that cannot be decoded as an image.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
        }
        return null;
    }

    public void updateNotification()
    {
        // Each call starts its own thread, so the network and notification work stays off the
        // caller's thread.
        Thread t = new Thread(new Runnable() {
            public void run() {

                // Id 1 is the foreground notification. Once the service has left the foreground or
                // the user dismissed it, the notification is removed instead of reposted, and any
                // error while cancelling is ignored.
                if(!isServiceForeground(getApplicationContext(), ForegroundService.class) || MainActivity.notificationDismissed)
                {
                    try {
                        NotificationManager notificationService = getSystemService(NotificationManager.class);
                        notificationService.cancel(1);
                    }
                    catch (Exception e) {}
                    return;
                }

                // Rebuilding also refreshes the toggle button from the current isPlaying.
                Notification foregroundNotification = buildNotification();
                Bitmap bitmap = MainActivity.bitmapCache.get(MainActivity.currentImageUrl);
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, MainActivity.currentTitle);
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Know More");
                // Falls back to defaultArt when the cache has no bitmap for the current image URL.
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap == null ? defaultArt : bitmap);
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
                mediaSession.setMetadata(builder.build());
                NotificationManager notificationService = getSystemService(NotificationManager.class);
                // Posting under the same id 1 replaces the foreground notification in place.
                notificationService.notify(1, foregroundNotification);
            }
        });

        t.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this instance so NotificationEventReceiver can call updateNotification and
        // stopService on it.
        MainActivity.serviceInstance = this;
        mediaSession = new MediaSessionCompat(this, "Player Service");
        createNotificationChannel();
        mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        // These indices point at prev, toggle and next in the order buildNotification adds them.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        // The download runs synchronously inside onCreate and may leave defaultArt null.
        defaultArt = downloadBitmap("https://storage.storyapp.example/8iGxtT32keLR1pWL3d93w91y");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        Notification foregroundNotification = buildNotification();
        // A service started with startForegroundService, as MainActivity does, must call
        // startForeground promptly, so this comes before the threaded update.
        startForeground(1, foregroundNotification);

        //do heavy work on a background thread
        updateNotification();

        // The system will not recreate the service if it is killed; MainActivity starts it again
        // from startBackgroundPlayback the next time it pauses.
        return START_NOT_STICKY;
    }


}
