// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): a Service whose onMessageReceived the sender's side calls in this process.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each data message; the sender's side builds it with RemoteMessage.Builder. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
