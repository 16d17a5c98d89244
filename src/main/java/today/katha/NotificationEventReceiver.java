/*
 * Handles broadcasts from the notification's buttons and its delete intent. Each one becomes a key
 * event on MainActivity.webView or a change to MainActivity's static state. "dismiss" sets
 * notificationDismissed, stops the service and cancels notification 1. "toggle" sends a pause or
 * play key according to isPlaying and refreshes the notification. "prev" and "next" reset the
 * artwork URL and send their own keys. Any exception during handling is swallowed.
 */
package today.katha;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

public class NotificationEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action == null) return;
            if (action.equals("dismiss")) {
                KeyEventHelper.sendKeyEvent(MainActivity.webView, KeyEventHelper.KEYCODE_R);
                MainActivity.notificationDismissed = true;
                Intent myService = new Intent(context, ForegroundService.class);
                // The running service instance is used only as a Context for stopService; without
                // one, the cancel below still removes the notification.
                if (MainActivity.serviceInstance != null) {
                    MainActivity.serviceInstance.stopService(myService);
                }
                if (MainActivity.analytics != null) {
                    MainActivity.analytics.logEvent("event_bg_close_button", null);
                }
                NotificationManager notificationService =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationService.cancel(1);
            } else if (action.equals("toggle")) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(5);
                // A null isPlaying sends no key, but the notification is still refreshed.
                if (MainActivity.isPlaying != null && MainActivity.isPlaying == Boolean.TRUE) {
                    MainActivity.analytics.logEvent("event_bg_pause_button", null);
                    KeyEventHelper.sendKeyEvent(MainActivity.webView, KeyEventHelper.KEYCODE_R);
                } else if (MainActivity.isPlaying != null && MainActivity.isPlaying == Boolean.FALSE) {
                    MainActivity.analytics.logEvent("event_bg_play_button", null);
                    KeyEventHelper.sendKeyEvent(MainActivity.webView, KeyEventHelper.KEYCODE_T);
                }
                if (MainActivity.serviceInstance != null) {
                    MainActivity.serviceInstance.updateNotification();
                }
            } else if (action.equals("prev")) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(5);
                // Apart from the vibration, prev and next do nothing until playback state is
                // known.
                if (MainActivity.isPlaying == null) return;
                MainActivity.analytics.logEvent("event_bg_prev_button", null);
                // Resetting the image URL makes the next notification build look up the default
                // artwork key.
                MainActivity.currentImageUrl = "https://storage.storyapp.example/8iGxtT32keLR1pWL3d93w91y";
                KeyEventHelper.sendKeyEvent(MainActivity.webView, KeyEventHelper.KEYCODE_F);
            } else if (action.equals("next")) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(5);
                if (MainActivity.isPlaying == null) return;
                MainActivity.analytics.logEvent("event_bg_next_button", null);
                MainActivity.currentImageUrl = "https://storage.storyapp.example/8iGxtT32keLR1pWL3d93w91y";
                KeyEventHelper.sendKeyEvent(MainActivity.webView, KeyEventHelper.KEYCODE_G);
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a null webView or analytics, drops the event without feedback.
            return;
        }
    }
}
