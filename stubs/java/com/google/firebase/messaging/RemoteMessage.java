// Stand-in for Firebase's RemoteMessage (not served by any registry): a push message made from the
// extras of a MESSAGING_EVENT intent; its notification part is there when the extras carry a body.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage
{
    private final Notification m_notification;

    public RemoteMessage(Bundle extras)
    {
        String body = extras == null ? null : extras.getString("gcm.notification.body");
        m_notification = body == null ? null : new Notification(body);
    }

    public Notification getNotification()
    {
        return m_notification;
    }

    public static class Notification
    {
        private final String m_body;

        Notification(String body)
        {
            m_body = body;
        }

        public String getBody()
        {
            return m_body;
        }
    }
}
