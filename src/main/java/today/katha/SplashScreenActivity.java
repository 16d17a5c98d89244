/*
 * Shows a brief themed splash, then opens MainActivity with a "url" extra chosen from how the app
 * was opened. A notification's "uid" extra, or an app link's "uid" query parameter, builds the URL
 * directly and sets MainActivity.pendingUid. A link on the short-link host without a uid is
 * fetched with OkHttp, and the callback picks the target from the final URL after redirects. While
 * that request is pending, waitingForLink stops launchMain from starting MainActivity itself.
 * startMainActivity also finishes the splash so it leaves the back stack.
 */
package today.katha;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Every URL passed on to MainActivity starts from this base.
     */
    private String baseUrl = "https://app.storyapp.example";
    private boolean waitingForLink = false;
    private boolean paused = false;
    private ConstraintLayout splashLayout = null;

    private void launchMain() {
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String intentUid = getIntent().getStringExtra("uid");
        if(intentUid != null) {
            // For uid "abc" this gives the base followed by "/?uid=abc&source=notification".
            intent.putExtra("url", baseUrl + "/?uid=" + intentUid + "&source=notification");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            firebaseAnalytics.logEvent("event_notification_open", null);

            MainActivity.pendingUid = intentUid;
        }

        Uri appLinkData = getIntent().getData();
        if(appLinkData != null) {
            // A link that already carries a uid skips the network request.
            String uid = appLinkData.getQueryParameter("uid");
            if(uid == null) {
                // A link on any other host without a uid opens MainActivity with no url extra.
                if(appLinkData.getHost().equals("link.storyfeed.example")) {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(appLinkData.toString());
                    Request request = requestBuilder.build();

                    waitingForLink = true;

                    // Short links are resolved over the network; the final URL carries the uid
                    okHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // On network failure the base URL opens, and pendingUid is left
                            // unchanged.
                            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            intent.putExtra("url", baseUrl);
                            startMainActivity(intent);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // Takes the entry at index 1. With fewer than two entries there is no
                            // uid, and the base URL opens.
                            List<String> pathSegments = response.request().url().pathSegments();
                            // A final path "/s/abc123" gives the segments ["s", "abc123"] and the
                            // uid "abc123".
                            String uid = pathSegments.size() > 1 ? pathSegments.get(1) : null;
                            // The host check is a substring test, so any host containing that text
                            // qualifies.
                            String url = (uid != null && response.request().url().host().contains("storyfeed.example") ? baseUrl + "/?uid="+uid+"&source=share" : baseUrl);
                            intent.putExtra("url", url);
                            // Set even when uid is null or the host did not match, which replaces
                            // any earlier pending uid.
                            MainActivity.pendingUid = uid;
                            startMainActivity(intent);
                        }
                    });
                }
            }
            else {
                intent.putExtra("url", baseUrl + "/?uid=" + uid + "&source=share");
                MainActivity.pendingUid = uid;
            }
        }

        // When a request is pending, its callback starts MainActivity instead.
        if(!waitingForLink) {
            startMainActivity(intent);
        }
    }

    private void startMainActivity(Intent intent) {
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);
        splashLayout = findViewById(R.id.splashScreenLayout);
        SharedPreferences prefs = getSharedPreferences("katha.today", 0);
        // Reads the theme that the page saves through JsBridge.setTheme; it defaults to "light".
        String theme = prefs.getString("theme","light");
        if(theme.equals("dark")) splashLayout.setBackgroundColor(getResources().getColor(R.color.kathaDark,null));
        // This Handler is created on the main thread, so launchMain runs there 200 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                launchMain();
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the pause so that the next resume launches again.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume after a pause calls launchMain again, rebuilding the intent from the same
        // launch intent.
        if(paused) launchMain();
    }
}
