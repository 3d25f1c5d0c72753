// Stand-in for Firebase Cloud Messaging's client (needs Google Play services and FCM's servers):
// the service FCM calls; its callbacks do nothing until a subclass overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    public void onDeletedMessages() {}

    public void onMessageSent(String messageId) {}

    public void onSendError(String messageId, Exception exception) {}
}
