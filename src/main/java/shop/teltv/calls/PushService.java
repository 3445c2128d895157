/*
 * Passes each new Firebase push token to PushStore.refresh, which updates the server binding.
 */
package shop.teltv.calls;

import com.google.firebase.messaging.FirebaseMessagingService;

public final class PushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushStore.refresh(this, token);
    }
}
