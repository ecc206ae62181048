// Stand-in for Firebase's FirebaseMessagingService (not served by any registry): an intent with
// action com.google.firebase.MESSAGING_EVENT started on it is handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()))
        {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }
}
