package today.katha;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the page in MainActivity's WebView: it keeps the key codes that the app sends. */
class PageKeys extends WebView {
    /**
     * A copy-on-write list can be read by the test while another thread adds to it.
     */
    final List<Integer> keys = new CopyOnWriteArrayList<>();

    PageKeys(Context context) {
        super(context);
    }

    /** Puts a new page in MainActivity's WebView and gives it. */
    static PageKeys install(Context context) {
        PageKeys page = new PageKeys(context);
        // MainActivity.webView is static, so the app's key events now come here instead of to the
        // WebView in the layout.
        MainActivity.webView = page;
        return page;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        keys.add(event.getKeyCode());
        // The key still goes on to the WebView as usual.
        return super.dispatchKeyEvent(event);
    }
}
