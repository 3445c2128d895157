/*
 * Robolectric tests that drive MainActivity's TeltvPush bridge against a local CallsServer. They
 * check the notification channels, the stored installation id and secret, the server's register
 * and unregister requests, and the status strings. signIn starts the server, launches, binds a JWT
 * and waits for "ready". stopServer frees port 443 after each test so the next test can bind it.
 */
package shop.teltv.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shop.teltv.calls.CallsServer.Request;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final NotificationManager manager = getApplication().getSystemService(NotificationManager.class);
    private CallsServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Reads the teltv_push preferences. A missing key reads as "", so a missing id or secret fails
     * the pattern in start.
     */
    private static String pref(String key) {
        return getApplication().getSharedPreferences("teltv_push", 0).getString(key, "");
    }

    private static MainActivity.Push launch() {
        WebView web = (WebView) shadowOf(Robolectric.setupActivity(MainActivity.class)).getContentView();
        return (MainActivity.Push) shadowOf(web).getJavascriptInterface("TeltvPush");
    }

    /**
     * Polls every 25 ms up to 400 times, about 10 seconds, because the push work finishes after
     * bind and onNewToken have returned. The last assert fails the test if the condition never
     * held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    private MainActivity.Push signIn(String jwt) throws Exception {
        // Started before launch so that the registration bind triggers has a server to reach.
        server = new CallsServer();
        MainActivity.Push push = launch();
        push.bind(jwt);
        await(() -> push.status().equals("ready"));
        return push;
    }

    @Test
    public void start() {
        assertEquals("shop.teltv.calls", getApplication().getPackageName());
        launch();
        assertEquals(new NotificationChannel("teltv_calls", "Входящие звонки", NotificationManager.IMPORTANCE_HIGH),
                manager.getNotificationChannel("teltv_calls"));
        assertEquals(new NotificationChannel("teltv_messages", "Сообщения", NotificationManager.IMPORTANCE_DEFAULT),
                manager.getNotificationChannel("teltv_messages"));
        // The id is 36 hex-and-dash characters and the secret 64 hex digits. The second launch
        // must keep both unchanged.
        String installation = pref("id") + " " + pref("secret");
        assertTrue(installation.matches("[0-9a-f-]{36} [0-9a-f]{64}"));
        launch();
        assertEquals(installation, pref("id") + " " + pref("secret"));
    }

    @Test
    public void bind() throws Exception {
        MainActivity.Push push = signIn("jwt-1");
        // One notification per channel, tagged with its channel id, so the check after rebinding
        // can tell which ones were cleared.
        for (String channel : List.of("teltv_calls", "teltv_messages", "other")) {
            manager.notify(channel, 1, new Notification.Builder(getApplication(), channel).build());
        }
        push.bind("jwt-2");
        // Binding a new JWT cancels the calls and messages notifications before bind returns,
        // leaving only the unrelated one.
        assertEquals("other", manager.getActiveNotifications()[0].getTag());
        assertEquals(1, manager.getActiveNotifications().length);
        await(() -> push.status().equals("ready"));
        // Switching accounts unregisters the old JWT before registering the new one, all under the
        // same installation id.
        assertEquals(List.of(new Request("push-register", "jwt-1", true),
                new Request("push-unregister", "jwt-1", true),
                new Request("push-register", "jwt-2", true)), server.requests);
        assertEquals("jwt-2", server.bindings.get(pref("id")).jwt());

        // An empty JWT signs out: only an unregister for the last JWT is sent, and the server then
        // holds no binding.
        push.bind("");
        await(() -> server.requests.size() == 4);
        assertEquals(new Request("push-unregister", "jwt-2", true), server.requests.get(3));
        assertTrue(server.bindings.isEmpty());
    }

    @Test
    public void refresh() throws Exception {
        signIn("jwt");
        Robolectric.setupService(PushService.class).onNewToken("token-2");
        await(() -> server.bindings.get(pref("id")).pushToken().equals("token-2"));
    }

    @Test
    public void status() throws Exception {
        // With nothing bound yet, status is "connecting".
        assertEquals("connecting", PushStore.status(getApplication()));
        MainActivity.Push push = signIn("jwt");
        shadowOf(manager).setNotificationsEnabled(false);
        // Disabled notifications show as "permission" even while the binding is ready.
        assertEquals("permission", push.status());
        shadowOf(manager).setNotificationsEnabled(true);
        // With the server stopped, the token refresh cannot re-register, so status ends at
        // "unregistered".
        server.stop();
        Robolectric.setupService(PushService.class).onNewToken("token-2");
        await(() -> push.status().equals("unregistered"));
    }
}
