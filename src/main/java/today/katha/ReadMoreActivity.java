/*
 * Shows a page in a top WebView, with a second WebView below it that shows a fixed ad page from
 * inline HTML. onCreate configures both views the same way. It takes the page URL from the "url"
 * extra, or builds it from the "uid" extra, and loads it only if isWebUrl accepts its scheme.
 * onCrossPressed leaves through the default back handling.
 */
package today.katha;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

public class ReadMoreActivity extends AppCompatActivity {
    private WebView topWebView;
    private WebView adWebView;
    /**
     * Enables JavaScript, DOM storage and database storage. The wide viewport honors the page's
     * viewport tag, and TEXT_AUTOSIZING scales text for reading.
     */
    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_read_more);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // An empty title leaves the bar showing only the up arrow.
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        topWebView = findViewById(R.id.topWebView);
        adWebView = findViewById(R.id.amazonAffiliateAdWebView);

        configureWebView(topWebView);
        configureWebView(adWebView);

        String urlBuffer = getIntent().getStringExtra("url");
        if(urlBuffer == null)
            urlBuffer = "https://app.storyfeed.example/" + getIntent().getStringExtra("uid");

        // A rejected URL leaves the top view empty, but the ad below still loads.
        if(isWebUrl(urlBuffer))
            topWebView.loadUrl(urlBuffer);
        adWebView.loadData(adHtml, "text/html", "UTF-8");
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
    }

    public void onCrossPressed(View view) {
        onBackPressed();
    }

    /**
     * As an instance field initializer, this is set during construction, before onCreate loads it.
     */
    private String adHtml = "<!DOCTYPE html>" +
            "<html>" +
            "<head>" +
            "\t<meta charset=\"utf-8\">" +
            "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "\t<title></title>" +
            "\t<style type=\"text/css\">" +
            "\t\tbody {" +
            "\t\t\tmargin: 0;" +
            "\t\t}" +

            "\t\t.main {" +
            "\t\t\tbackground: url(https://storage.storyfeed.example/aff-ad.gif);" +
            "\t\t\twidth: 100vw;" +
            "\t\t\theight: 100vh;" +
            "\t\t\tbackground-repeat: no-repeat;" +
            "\t\t\tbackground-position: center;" +
            "\t\t\tbackground-size: contain;" +
            "\t\t}" +
            "\t</style>" +
            "</head>" +
            "<body>" +
            "\t<a href=\"https://amzn.to/3zphs8K\">" +
            "\t\t<div class=\"main\">" +
            "</div>" +
            "\t</a>" +
            "</html>";
}
