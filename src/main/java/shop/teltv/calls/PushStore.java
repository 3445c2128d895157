/*
 * Keeps this installation registered with a calls server so it can receive push messages.
 * initialize creates two notification channels, makes a random installation id and secret once,
 * and asks Firebase for a push token. refresh stores a new token and bind stores the account JWT,
 * and both lead to register, which posts the JWT and token to the server on a background thread.
 * bind also queues an unregister request for a replaced JWT on that same thread. status reads the
 * stored values to report how far setup has got.
 */
package shop.teltv.calls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PushStore {
    /**
     * One thread runs the requests one at a time in the order they were queued, so an unregister
     * for an old JWT queued in bind runs before the register for the new one.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("teltv_push", Context.MODE_PRIVATE);
    }

    static void initialize(Context context) {
        Context application = context.getApplicationContext();
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "teltv_calls", "Входящие звонки", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(
                "teltv_messages", "Сообщения", NotificationManager.IMPORTANCE_DEFAULT));

        SharedPreferences prefs = prefs(application);
        // The id and secret are created only on the first run and kept afterwards, so every
        // request sends the same pair. The secret is two UUIDs without dashes, 64 hex characters.
        if (!prefs.contains("id")) {
            prefs.edit()
                    .putString("id", UUID.randomUUID().toString())
                    .putString("secret", UUID.randomUUID().toString().replace("-", "")
                            + UUID.randomUUID().toString().replace("-", ""))
                    .apply();
        }
        // The token arrives asynchronously; refresh then stores it and starts registration.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> refresh(application, token));
    }

    static void refresh(Context context, String token) {
        prefs(context).edit().putString("push", token).apply();
        register(context);
    }

    static void bind(Context context, String jwt) {
        Context application = context.getApplicationContext();
        SharedPreferences prefs = prefs(application);
        String previous = prefs.getString("auth", "");
        // Binding the same JWT again skips the unregister and cleanup, but still reaches register
        // below, so a repeated bind retries registration.
        if (!previous.equals(jwt)) {
            String push = prefs.getString("push", "");
            // An empty previous JWT means there was no earlier account to unregister. The old push
            // token is read here so the queued request pairs it with the old JWT.
            if (!previous.isEmpty()) {
                worker.execute(() -> request(application, "push-unregister", previous, push));
            }
            // Resetting registered makes status report unregistered until a register for the new
            // JWT succeeds.
            prefs.edit().putString("auth", jwt).putBoolean("registered", false).apply();
            // Drop notifications that belong to the previous account
            NotificationManager manager = application.getSystemService(NotificationManager.class);
            for (StatusBarNotification item : manager.getActiveNotifications()) {
                String channel = item.getNotification().getChannelId();
                if ("teltv_calls".equals(channel) || "teltv_messages".equals(channel)) {
                    manager.cancel(item.getTag(), item.getId());
                }
            }
        }
        // An empty JWT means signed out, so the old JWT is unregistered but no new registration is
        // started.
        if (!jwt.isEmpty()) register(application);
    }

    private static void register(Context context) {
        worker.execute(() -> {
            SharedPreferences prefs = prefs(context);
            String jwt = prefs.getString("auth", "");
            String push = prefs.getString("push", "");
            // Both values are needed, so whichever of refresh or bind supplies the second one
            // triggers the registration that actually sends.
            if (jwt.isEmpty() || push.isEmpty()) return;
            boolean ok = request(context, "push-register", jwt, push);
            // Only keep the result if the credentials did not change in the meantime
            if (jwt.equals(prefs.getString("auth", "")) && push.equals(prefs.getString("push", ""))) {
                prefs.edit().putBoolean("registered", ok).apply();
            }
        });
    }

    /**
     * Returns true only when the server answers 200 with a JSON body whose ok field is true. Any
     * other status, an exception, a redirect or an unreadable body gives false.
     */
    private static boolean request(Context context, String action, String jwt, String push) {
        HttpsURLConnection connection = null;
        try {
            SharedPreferences prefs = prefs(context);
            JSONObject body = new JSONObject()
                    .put("token", jwt)
                    .put("installationId", prefs.getString("id", ""))
                    .put("installationSecret", prefs.getString("secret", ""))
                    .put("pushToken", push);
            connection = (HttpsURLConnection) new URL(
                    "https://calls.example/api.php?action=" + action).openConnection();
            // Redirects are not followed, so a 3xx answer fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so it is sent with a fixed Content-Length instead
            // of being buffered by the connection.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return false;
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int size;
                while ((size = input.read(buffer)) != -1) {
                    // Reject oversized responses
                    if (response.size() + size > 16 * 1024) return false;
                    response.write(buffer, 0, size);
                }
            }
            // A missing ok field reads as false.
            return new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8)).optBoolean("ok");
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Checks run in priority order: notifications disabled gives permission, no push token yet
     * gives connecting, and otherwise the registered flag picks ready or unregistered.
     */
    static String status(Context context) {
        if (!context.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            return "permission";
        }
        SharedPreferences prefs = prefs(context);
        if (prefs.getString("push", "").isEmpty()) return "connecting";
        return prefs.getBoolean("registered", false) ? "ready" : "unregistered";
    }
}
