/*
 * Turns incoming push data messages that carry title, image_link and uid into a custom-layout
 * notification. onMessageReceived checks the fields, and loadImageAndNotify fetches the image as a
 * bitmap with Glide. Only when the bitmap arrives does showNotification fill the collapsed and
 * expanded layouts and post the notification. Tapping it opens SplashScreenActivity with the uid
 * as an extra. onNewToken subscribes the device to the "ALL" topic.
 */
package today.katha;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KathaFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Both layouts get the same title and bitmap. The expanded one also shows the local posting
     * time in "hh:mm a" form, so 14:05 appears as "02:05 PM".
     */
    private void showNotification(String title, Bitmap bm, String uid)
    {
        Intent linkIntent = new Intent(this, SplashScreenActivity.class);
        linkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        linkIntent.putExtra("uid", uid);

        // The request code is the current time in milliseconds cast to int, so each notification
        // gets its own PendingIntent and a later uid extra does not overwrite an earlier one.
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), linkIntent, PendingIntent.FLAG_ONE_SHOT);

        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_large);
        contentView.setTextViewText(R.id.largeNotificationTitle, title);
        contentView.setImageViewBitmap(R.id.notificationImageView, bm);

        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());
        contentView.setTextViewText(R.id.largeNotificationTime, currentDateandTime);


        final RemoteViews smallNotificationView = new RemoteViews(getPackageName(), R.layout.notification_small);
        smallNotificationView.setTextViewText(R.id.smallNotificationTitle, title);
        smallNotificationView.setImageViewBitmap(R.id.imageView2, bm);

        String CHANNEL_ID = "Katha";
        // With auto-cancel the notification disappears when tapped. The channel id must match the
        // channel created below on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_pslogow)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCustomBigContentView(contentView)
                .setCustomContentView(smallNotificationView)
                .setLargeIcon(bm)
                .setTicker(title)
                .setVibrate(new long[0])
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSilent(false)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created right before posting on every call; repeating the same id does
        // not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // from Oreo notification channel is needed.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "All",
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        // Logs a view event each time a notification is posted, whether or not the user opens it.
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("event_notification_view", null);
        // A time-based id means each new notification sits beside earlier ones instead of
        // replacing them, unless two are posted within the same millisecond.
        int notificationId = (int)System.currentTimeMillis();
        manager.notify(notificationId, builder.build());
    }

    private void loadImageAndNotify(final String title, String url, final String uid)
    {
        // A single-element array lets the anonymous target store the bitmap, because captured
        // locals must be effectively final.
        final Bitmap[] bm = {null};
        com.bumptech.glide.Glide.with(getApplicationContext())
                .asBitmap()
                .load(url)
                .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        return;
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        bm[0] = resource;
                        showNotification(title, bm[0], uid);
                    }
                });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Needs at least three data entries and then all three named keys present; extra keys are
        // allowed, and a message missing any key is dropped silently.
        if(remoteMessage.getData().size() >= 3)
        {
            String title = remoteMessage.getData().get("title");
            String url = remoteMessage.getData().get("image_link");
            String uid = remoteMessage.getData().get("uid");
            if(title != null && url != null && uid != null) {
                loadImageAndNotify(title, url, uid);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Every new registration token subscribes the device to the "ALL" topic again.
        FirebaseMessaging.getInstance().subscribeToTopic("ALL").addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                task.isSuccessful();
            }
        });
    }
}
