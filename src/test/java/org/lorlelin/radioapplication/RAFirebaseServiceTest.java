/*
 * Tests RAFirebaseService by starting it with a messaging-event intent, as a push would arrive,
 * and reading the NotificationManager shadow. The controller is created in the field initializer,
 * so onCreate has already run when each test starts, which the channel check relies on.
 */
package org.lorlelin.radioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RAFirebaseServiceTest
{
    private final ServiceController<RAFirebaseService> controller = Robolectric.buildService(RAFirebaseService.class).create();
    private final NotificationManager notifications =
            (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);

    private void push(String body)
    {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        if (body != null)
        {
            // A null body leaves the extra out, so the message carries no notification part at
            // all.
            message.putExtra("gcm.notification.body", body);
        }
        // Flags 0 and start id 1 are passed straight to onStartCommand.
        controller.withIntent(message).startCommand(0, 1);
    }

    @Test
    public void pushWithABodyIsShown()
    {
        assertNotNull(notifications.getNotificationChannel("pioneer_radio_push"));
        push("New show tonight");

        // A push with a body is posted under id 3566 with the app title, the body as text, and a
        // tap that opens RAActivity.
        Notification notification = shadowOf(notifications).getNotification(3566);
        assertEquals("Pioneer Radio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New show tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RAActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushWithoutANotificationPostsNothing()
    {
        // Without a body nothing may be posted.
        push(null);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
