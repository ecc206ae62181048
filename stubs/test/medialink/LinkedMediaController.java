// Stand-in for Android's MediaSession-to-MediaController link (see LinkedMediaSession): a
// controller answers from the session with its token, and hands a dispatched media button to that
// session's callback as an ACTION_MEDIA_BUTTON intent, as the system does. Registered in robolectric.properties.
package medialink;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

@Implements(MediaController.class)
public class LinkedMediaController extends ShadowMediaController
{
    @RealObject private MediaController m_controller;

    private LinkedMediaSession.Record session()
    {
        return LinkedMediaSession.recordOf(m_controller.getSessionToken());
    }

    @Implementation
    protected MediaMetadata getMetadata()
    {
        return session().metadata;
    }

    @Implementation
    protected PendingIntent getSessionActivity()
    {
        return session().sessionActivity;
    }

    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent)
    {
        LinkedMediaSession.Record session = session();
        // Null or non-media keys reach the callback here; Android rejects them.
        return session.callback != null && session.callback.onMediaButtonEvent(
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
    }
}
