/*
 * Firebase messaging service that turns a push carrying a notification payload into a local
 * notification that opens RAActivity. onCreate reads the manifest meta-data, which supplies the
 * channel id and name, the icon and the app name, and on Android O and later it creates the
 * channel before any message is handled. sendNotification depends on m_bundle having been set in
 * onCreate.
 */
package org.lorlelin.radioapplication;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class RAFirebaseService extends FirebaseMessagingService
{
    private static final String TAG = "RAFirebaseService";
    /**
     * This differs from the activity's alarm code 100, so the two PendingIntents are kept apart.
     */
    private static final int REQUEST_CODE = 98;
    /**
     * A fixed id makes each new push notification replace the previous one.
     */
    private static final int NOTIFICATION_ID = 3566;

    public RAFirebaseService()
    {
    }

    public static String PACKAGE_NAME;
    private Bundle m_bundle;

    @Override
    public void onCreate()
    {
        super.onCreate();

        PACKAGE_NAME = getApplicationContext().getPackageName();
        try //загрузка бандла из метаинфы про наш апп
        {
            ApplicationInfo app = this.getPackageManager().getApplicationInfo( PACKAGE_NAME, PackageManager.GET_META_DATA );
            m_bundle = app.metaData;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            stopSelf();
            return;
        }

        // Notification channels exist only from Android O, and posting to a channel id requires
        // that the channel be created first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(m_bundle.getString("radiobox.push_channel_id"), m_bundle.getString("radiobox.push_channel_name"), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Data-only messages have no notification part and are ignored here.
        if (remoteMessage.getNotification() != null)
        {
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String msg)
    {
        Context appContext = getApplicationContext();

        Intent intent = new Intent(appContext, RAActivity.class) ;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity( appContext, REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, m_bundle.getString("radiobox.push_channel_id"))
                .setDefaults( Notification.DEFAULT_SOUND )
                .setSmallIcon(m_bundle.getInt("radiobox.ic_notification"))
                .setContentTitle(m_bundle.getString("radiobox.app_name"))
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
