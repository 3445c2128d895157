/*
 * Shows the calls site in a JavaScript-enabled WebView and exposes a TeltvPush bridge through
 * which the page hands over its JWT and reads the push status. PushStore.initialize runs on every
 * create, before the page loads.
 */
package shop.teltv.calls;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushStore.initialize(this);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Given the application context rather than the Activity, so the bridge does not hold the
        // Activity.
        web.addJavascriptInterface(new Push(getApplicationContext()), "TeltvPush");
        web.loadUrl("https://calls.example/");
        setContentView(web);
    }

    /** The signed-in page hands over its JWT ("" on sign-out) and reads the push state. */
    static final class Push {
        private final Context context;

        Push(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void bind(String jwt) {
            PushStore.bind(context, jwt);
        }

        @JavascriptInterface
        public String status() {
            return PushStore.status(context);
        }
    }
}
