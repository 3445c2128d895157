package shop.teltv.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startCreatesChannelsAndKeepsInstallation() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("shop.teltv.calls", app.getPackageName());
        Robolectric.buildActivity(MainActivity.class).setup();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel calls = manager.getNotificationChannel("teltv_calls");
        assertEquals("Входящие звонки", calls.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
        NotificationChannel messages = manager.getNotificationChannel("teltv_messages");
        assertEquals("Сообщения", messages.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, messages.getImportance());

        SharedPreferences prefs = app.getSharedPreferences("teltv_push", 0);
        String id = prefs.getString("id", "");
        String secret = prefs.getString("secret", "");
        assertTrue(id, id.matches("[0-9a-f-]{36}"));
        assertTrue(secret, secret.matches("[0-9a-f]{64}"));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(id, prefs.getString("id", ""));
        assertEquals(secret, prefs.getString("secret", ""));
    }
}
