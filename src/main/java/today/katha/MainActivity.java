/*
 * Hosts the web app in a WebView and acts as shared state, through static fields, for
 * ForegroundService and NotificationEventReceiver. onCreate loads preferences and the theme and
 * configures the WebView with JsBridge exposed as "Android". It then loads the launch URL if that
 * URL is https on the home host, or the home page otherwise, and checks the install referrer and
 * sets up ads. The lifecycle drives background playback: onPause signals the page with key events
 * and starts the foreground service unless the notification was dismissed. onResume signals the
 * page again, opens any pending uid and stops the service. The native side talks to the page
 * through synthetic key events on the WebView.
 */
package today.katha;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in configureWebView and exposed to page scripts under the name "Android".
     */
    private JsBridge webAppInterface;
    /**
     * Its host is also the only host isHomeHostUrl accepts for a launch URL.
     */
    private String homeUrl = "https://app.storyapp.example";//loaded when the launching intent carries no url on this host
    /**
     * Stays null until playback state is reported. startBackgroundPlayback and the receiver's
     * prev/next handling treat null as nothing to control.
     */
    public static Boolean isPlaying;
    public static Boolean playbackReady;
    public static Boolean isFetching;
    public static String currentTitle;
    public static String currentImageUrl = "https://storage.storyapp.example/8iGxtT32keLR1pWL3d93w91y";
    /**
     * A new empty map is created on every onCreate. It is keyed by image URL and read by
     * ForegroundService for the large icon and album art.
     */
    public static Map<String, Bitmap> bitmapCache;
    /**
     * Assigned by ForegroundService.onCreate.
     */
    public static ForegroundService serviceInstance;
    public static FirebaseAnalytics analytics;
    public static String pendingUid;
    public static WebView webView;
    public static boolean isInBackground;
    /**
     * Set by the receiver's dismiss handling. While it is true, onPause does not start the service
     * and updateNotification cancels the notification instead of reposting it.
     */
    public static boolean notificationDismissed;
    private SharedPreferences preferences;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;

    /**
     * When true, onPause sends KEYCODE_A instead of starting background playback; onResume clears
     * it.
     */
    private boolean pendingKeyDispatch = false;

    /**
     * A GET with no listeners that only adds a fixed client-key header; the response is ignored.
     */
    private class InstallReferralRequest extends StringRequest
    {
        public InstallReferralRequest(String url)
        {
            // A GET request with no body and no listeners.
            super(Request.Method.GET, url, null, null);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-KATHA-CORE-CLIENT-KEY", "apikey");
            return headers;
        }
    }

    /**
     * The referrer is URL-encoded into a query parameter, so "a=b&c" becomes "a%3Db%26c"; if
     * encoding throws, the literal "invalid-referrer" is sent. The raw referrer is stored with
     * commit, which writes synchronously.
     */
    private void sendInstallReferrer(ReferrerDetails response)
    {
        String url = "invalid-referrer";

        try {
            url = URLEncoder.encode(response.getInstallReferrer(), StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) { }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("installReferrer", response.getInstallReferrer());
        editor.commit();

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        url = "https://api-in.storyapp.example/api/v1/items/install_referral?referrer_url=" + url;
        queue.add(new InstallReferralRequest(url));
    }

    /**
     * Broadcasts "dismiss" straight to NotificationEventReceiver, which stops the service and
     * cancels notification 1, and then finishes the activity.
     */
    private void dismissAndFinish()
    {
        Intent intent = new Intent(getApplicationContext(), NotificationEventReceiver.class);
        intent.setAction("dismiss");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        sendBroadcast(intent);
        finish();
    }

    public WebView getWebView()
    {
        return webView;
    }

    /**
     * Only checks that some network is active, not that it actually reaches the internet.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    private void initAds()
    {
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {

            }
        });
        bannerAdView = findViewById(R.id.genericBottomBannerAdView);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_interstitial_adunit_id));
    }

    /**
     * When offline, the WebView is hidden and a dialog that cannot be dismissed offers only Retry.
     * Retry calls this again with the same URL, so the dialog returns until a network is active.
     */
    public void loadUrlOrShowError(final String url)
    {
        if(isNetworkAvailable()) {
            webView.loadUrl(url);
            webView.setVisibility(View.VISIBLE);
        }
        else {
            webView.setVisibility(View.GONE);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("No Internet Connection");
            builder.setMessage("Make sure that Wi-Fi or mobile data is turned on, then try again.");
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    loadUrlOrShowError(url);
                }
            });
            builder.show();
        }
    }

    public void sendToBackground()
    {
        moveTaskToBack(true);
    }

    /**
     * Runs until the flag is saved as true. OK and FEATURE_NOT_SUPPORTED store true;
     * SERVICE_UNAVAILABLE and any other code store false, so the next onCreate tries again.
     */
    private void checkInstallReferrer()
    {
        if(!Boolean.valueOf(preferences.getBoolean("installReferrerSaved", false)))
        {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Boolean installReferrerSaved = false;

                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // The flag is set to true even if reading or sending the referrer
                            // throws, so that install is not retried.
                            try {
                                // Connection established
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                sendInstallReferrer(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            installReferrerSaved = true;
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app
                            installReferrerSaved = true;
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established
                            installReferrerSaved = false;
                            break;
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("installReferrerSaved", installReferrerSaved);
                    editor.commit();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }
    }

    /**
     * preferences must already be set, because JsBridge receives them here. The page can see the "
     * AndroidWebView" suffix in its user agent string.
     */
    @SuppressLint("JavascriptInterface")
    private void configureWebView(WebView webView)
    {
        webView.setInitialScale(1);
        webAppInterface = new JsBridge(this, this, preferences);
        final WebSettings webSettings = webView.getSettings();

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(webAppInterface, "Android");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " AndroidWebView");
        webView.setKeepScreenOn(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
    }

    @Override
    public void onBackPressed() {
        // Back is not handled natively: a KEYCODE_Q down event goes to the page, and the activity
        // itself does not finish.
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
    }

    /**
     * Tries a Chrome custom tab first. If launching it throws, for example because Chrome is
     * missing, a generic ACTION_VIEW intent opens the URL instead.
     */
    public void openInChromeTab(String url)
    {
        Uri uri = Uri.parse(url);
        try {
            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
            builder.setToolbarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setShowTitle(false);
            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setPackage("com.android.chrome");
            customTabsIntent.launchUrl(this, uri);
        }
        catch (Exception e)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before configureWebView and checkInstallReferrer, since both use preferences.
        preferences = getSharedPreferences("katha.today", Context.MODE_PRIVATE);
        String theme = preferences.getString("theme", "light");
        if(theme.equals("dark")) {
            findViewById(R.id.mainLayout).setBackgroundColor(getColor(R.color.kathaDark));
        }
        // Any artwork cached by an earlier instance is dropped here.
        bitmapCache = new HashMap<String, Bitmap>();
        webView = findViewById(R.id.webview);
        configureWebView(webView);
        webView.setBackgroundColor(theme.equals("dark") ? getColor(R.color.kathaDark) : getColor(R.color.kathaLight));
        String url = getIntent().getStringExtra("url");
        // A launch URL is used only if it is https on the home host. A missing URL, an http URL or
        // one on another host loads homeUrl instead.
        loadUrlOrShowError(url == null || !isHomeHostUrl(url) ? homeUrl : url);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        checkInstallReferrer();
        initAds();
    }

    /**
     * Compares the scheme with "https" and the host with homeUrl's host, both ignoring case. A
     * subdomain or a URL with no host fails the check.
     */
    private boolean isHomeHostUrl(String url)
    {
        Uri uri = Uri.parse(url);
        String homeHost = Uri.parse(homeUrl).getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && homeHost != null
                && homeHost.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Does nothing while isPlaying is null. Otherwise it sends KEYCODE_Y to the page if the
     * WebView takes focus, then starts ForegroundService, which must call startForeground itself.
     */
    public void startBackgroundPlayback()
    {
        analytics.logEvent("event_bg_play_initiated", null);
        Intent intent = new Intent(this, ForegroundService.class);
        if(MainActivity.isPlaying != null)
        {
            if(webView.requestFocus()) {
                KeyEventHelper.sendKeyEvent(webView, KeyEventHelper.KEYCODE_Y);
            }
            androidx.core.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    public void openReadMore(String url)
    {
        Intent intent = new Intent(getApplicationContext(), ReadMoreActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Stopping the service also removes its foreground notification.
     */
    public void stopBackgroundPlayback()
    {
        Intent intent = new Intent(this, ForegroundService.class);
        analytics.logEvent("event_bg_player_click", null);
        stopService(intent);
    }

    /**
     * "on" loads a banner and shows it once loaded; any other value hides it, and INVISIBLE keeps
     * its layout space. The work is posted to the UI thread, so callers on other threads can use
     * it.
     */
    protected void showBannerAd(final String state)
    {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(state.equals("on")) {
                    bannerAdView.loadAd(new AdRequest.Builder().build());
                    bannerAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            bannerAdView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else
                {
                    bannerAdView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * "on" loads an interstitial and shows it as soon as it loads; any other value does nothing.
     */
    protected void showInterstitialAd(final String state)
    {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(state.equals("on")) {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Sends the dismiss broadcast before super.onDestroy, so the service stops and the
        // notification goes away along with the activity.
        dismissAndFinish();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Order matters: the flag is set first, then either KEYCODE_A or background playback
        // starts, and KEYCODE_M always follows.
        isInBackground = true;

        if (pendingKeyDispatch) {
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        } else {
            if(!notificationDismissed) {
                startBackgroundPlayback();
            }
        }
        KeyEventHelper.sendKeyEvent(webView, KeyEventHelper.KEYCODE_M);
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Mirrors onPause: KEYCODE_U and KEYCODE_B go to the page before a pending uid is loaded
        // and the service is stopped.
        KeyEventHelper.sendKeyEvent(webView, KeyEventHelper.KEYCODE_U);
        pendingKeyDispatch = false;
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        isInBackground = false;
        if(pendingUid != null)
        {
            // The uid is appended to the query as it is, without encoding, and cleared so it opens
            // only once.
            loadUrlOrShowError("https://app.storyapp.example/?uid="+pendingUid);
            pendingUid = null;
        }
        stopBackgroundPlayback();
        super.onResume();
    }


}
