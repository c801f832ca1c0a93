// Stand-in for Firebase Cloud Messaging, which needs Google Play services, a host program this machine
// lacks. See README.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's push service; the host hands it messages and new tokens. */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public final IBinder onBind(Intent intent) { return null; }
}
