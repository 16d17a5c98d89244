/*
 * Holds key codes and sends a single key-down event to a WebView. FileShareTask and JsBridge use
 * it to mark the start (W) and end (E) of file sharing.
 */
package today.katha;

import android.view.KeyEvent;
import android.webkit.WebView;

public class KeyEventHelper {
    static int KEYCODE_W = KeyEvent.KEYCODE_W;
    static int KEYCODE_E = KeyEvent.KEYCODE_E;
    static int KEYCODE_R = KeyEvent.KEYCODE_R;
    static int KEYCODE_T = KeyEvent.KEYCODE_T;
    static int KEYCODE_F = KeyEvent.KEYCODE_F;
    static int KEYCODE_G = KeyEvent.KEYCODE_G;
    static int KEYCODE_Y = KeyEvent.KEYCODE_Y;
    static int KEYCODE_U = KeyEvent.KEYCODE_U;
    static int KEYCODE_M = KeyEvent.KEYCODE_M;

    public static void sendKeyEvent(WebView webView, int keyCode) {
        // A null WebView is skipped silently.
        if(webView != null) {
            // Only ACTION_DOWN is sent, with no matching key-up.
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
    }
}
