package today.katha;

import android.view.KeyEvent;
import android.webkit.WebView;

public class KeyEventHelper {
    /**
     * These are Android KeyEvent key codes; for example, 51 is KeyEvent.KEYCODE_W.
     */
    static int KEYCODE_W = 51;
    static int KEYCODE_E = 33;
    static int KEYCODE_R = 46;
    static int KEYCODE_T = 48;
    static int KEYCODE_F = 34;
    static int KEYCODE_G = 35;
    static int KEYCODE_Y = 53;
    static int KEYCODE_U = 49;
    static int KEYCODE_M = 41;

    /**
     * Sends only ACTION_DOWN, with no matching key-up. A null view is ignored.
     */
    public static void sendKeyEvent(WebView webView, int keyCode) {
        if(webView != null) {
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
    }
}
