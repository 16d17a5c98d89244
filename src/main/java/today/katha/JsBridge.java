/*
 * Exposes native methods to the page in a WebView through @JavascriptInterface, with every
 * argument arriving as a string from JavaScript. Most calls hand their work to BackgroundExecutor
 * so the calling thread does not wait. Calls that change MainActivity's static playback, image or
 * title fields then ask the foreground service, if it is running, to refresh its notification.
 * States are parsed with Boolean.valueOf, so only "true" in any letter case gives true, and null
 * gives false. Screenshot and video sharing go through FileShareTask.
 */
package today.katha;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsBridge {
    Context context;
    MainActivity activity;
    FirebaseAnalytics analytics;
    AppEventsLogger facebookLogger;
    SharedPreferences prefs;

    /**
     * The analytics and event logger objects are built once per bridge from the given context.
     */
    JsBridge(Context fContext, MainActivity fActivity, SharedPreferences prefs) {
        this.context = fContext;
        this.activity = fActivity;
        this.prefs = prefs;
        analytics = FirebaseAnalytics.getInstance(context);
        facebookLogger = AppEventsLogger.newLogger(context);
    }

    private void runOnBackground(Runnable action) {
        BackgroundExecutor.execute(action);
    }
    private void updateService() {
        // serviceInstance is null when the service is not running; the new state is still stored
        // but no notification update happens.
        ForegroundService fService = MainActivity.serviceInstance;
        if(fService != null)  fService.updateNotification();
    }

    /**
     * Decodes at a quarter of the width and height, so a 1600x1200 image becomes 400x300. Returns
     * null on any exception, and decodeStream can itself return null.
     */
    public Bitmap downloadBitmap(String jImageUrl) {
        try {
            URL imageUrl = new URL(jImageUrl);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = 4;
            return BitmapFactory.decodeStream(input, null, bitmapOptions);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public void cacheImage(String imageUrl) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // The thumbnail is stored under the original URL as its key.
                Bitmap bitmap = downloadBitmap(imageUrl);
                // extractThumbnail center-crops and scales to 100x100.
                Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                MainActivity.bitmapCache.put(imageUrl, thumbBitmap);
            }
        });
    }

    @JavascriptInterface
    public String getCurrentAppVersion() {
        // Stays null if the package lookup fails, so the page receives null.
        String version = null;
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {}

        return version;
    }

    @JavascriptInterface
    public String getReferrer() {
        // Returns "blank" when no referrer has been stored.
        return prefs.getString("installReferrer", "blank");
    }

    @JavascriptInterface
    public void hasNext(String state) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Queued tasks can run at the same time on different pool threads, so two quick
                // calls are not guaranteed to apply in the order sent.
                MainActivity.isFetching = Boolean.valueOf(state);
                updateService();
            }
        });
    }

    @JavascriptInterface
    public void hasPrevious(String state) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                MainActivity.playbackReady = Boolean.valueOf(state);
                updateService();
            }
        });
    }

    @JavascriptInterface
    public boolean isAppInBackground() {
        // Read on the calling thread, so the value is returned directly rather than through the
        // pool.
        return MainActivity.isInBackground;
    }

    @JavascriptInterface
    public void logFacebookEvent(String eventName) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                facebookLogger.logEvent(eventName);
            }
        });
    }

    @JavascriptInterface
    public void logFirebaseEvent(String eventName) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                analytics.logEvent(eventName, null);
            }
        });
    }

    @JavascriptInterface
    public void openCustomTab(String url) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                activity.openInChromeTab(url);
            }
        });
    }

    @JavascriptInterface
    public void openURL(String url) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                activity.openReadMore(url);
            }
        });
    }

    @JavascriptInterface
    public void quitApplication() {
        // Runs on the calling thread rather than the pool.
        activity.sendToBackground();
    }

    @JavascriptInterface
    public void setAudioPlaying(String state) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                MainActivity.isPlaying = Boolean.valueOf(state);
                updateService();
            }
        });
    }

    @JavascriptInterface
    public void setCurrentNewsImageUrl(String imageUrl) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // A null URL from the page falls back to a fixed default image URL.
                MainActivity.currentImageUrl = imageUrl == null ? "https://storage.storyfeed.example/8iGxtT32keLR1pWL3d93w91y" : imageUrl;
                updateService();
            }
        });
    }

    @JavascriptInterface
    public void setCurrentNewsTitle(String title) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // A null title shows "Loading..." instead.
                MainActivity.currentTitle = title == null ? "Loading..." : title;
                updateService();
            }
        });
    }

    @JavascriptInterface
    public void setIsDismissed(String state) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // No updateService here, so this flag alone does not refresh the notification.
                MainActivity.notificationDismissed = Boolean.valueOf(state);
            }
        });
    }

    @JavascriptInterface
    public void setTheme(String themeName) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("theme", themeName);
                // commit writes synchronously on the pool thread. SplashScreenActivity reads this
                // "theme" key at startup.
                editor.commit();
            }
        });
    }

    @JavascriptInterface
    public void shareScreenshot(String url, String shareMessageText) {
        // Sends a W key-down to the WebView before the download starts; FileShareTask sends E when
        // it ends. The "jpeg" argument sets the saved file's extension.
        KeyEventHelper.sendKeyEvent(activity.getWebView(), KeyEventHelper.KEYCODE_W);
        FileShareTask fileShareTask = new FileShareTask(activity, shareMessageText, activity.getWebView(), "jpeg");
        fileShareTask.execute(url);
    }

    @JavascriptInterface
    public void shareURL(String url) {
        // A text-only share of the URL, always through a chooser, unlike FileShareTask, which may
        // target a package directly.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    @JavascriptInterface
    public void shareVideo(String url, String shareMessageText) {
        KeyEventHelper.sendKeyEvent(activity.getWebView(), KeyEventHelper.KEYCODE_W);
        activity.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEventHelper.KEYCODE_W));
        // "mp4" sets the saved file's extension.
        FileShareTask fileShareTask = new FileShareTask(activity, shareMessageText, activity.getWebView(), "mp4");
        fileShareTask.execute(url);
    }

    @JavascriptInterface
    public void showToast(String toastString) {
        Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void subscribeTopic(String topic) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            }
        });
    }

    @JavascriptInterface
    public void toggleAd(String state) {
        // The state string is passed on unparsed, and MainActivity decides what it means.
        activity.showBannerAd(state);
    }

    @JavascriptInterface
    public void toggleInterstitialAd(String state) {
        // Passed on unparsed, like toggleAd.
        activity.showInterstitialAd(state);
    }

    @JavascriptInterface
    public void triggerBatteryOptimization() {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // Opens the system list of battery optimization settings, using the action's
                // literal string.
                intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                context.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void unsubscribeTopic(String topic) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        });
    }
}
