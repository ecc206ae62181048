// Stand-in for Android's MediaSession-to-MediaController link: on a device the system keeps a
// session's controllers in step with it; Robolectric's shadows keep the two apart. This shadow lets
// MediaSession do its real work and records, by session token, the metadata, session activity and
// callback it was given, for LinkedMediaController to answer from. Registered in robolectric.properties.
package medialink;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaSession.class)
public class LinkedMediaSession extends ShadowMediaSession
{
    static final class Record
    {
        MediaMetadata metadata;
        PendingIntent sessionActivity;
        MediaSession.Callback callback;
    }

    private static final Map<MediaSession.Token, Record> RECORDS = new ConcurrentHashMap<>();

    @RealObject private MediaSession m_session;

    static Record recordOf(MediaSession.Token token)
    {
        return RECORDS.computeIfAbsent(token, t -> new Record());
    }

    private Record record()
    {
        return recordOf(m_session.getSessionToken());
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata)
    {
        reflector(SessionReflector.class, m_session).setMetadata(metadata);
        record().metadata = metadata;
    }

    @Implementation
    protected void setSessionActivity(PendingIntent pi)
    {
        reflector(SessionReflector.class, m_session).setSessionActivity(pi);
        record().sessionActivity = pi;
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler)
    {
        reflector(SessionReflector.class, m_session).setCallback(callback, handler);
        record().callback = callback;
    }

    @ForType(MediaSession.class)
    interface SessionReflector
    {
        @Direct void setMetadata(MediaMetadata metadata);
        @Direct void setSessionActivity(PendingIntent pi);
        @Direct void setCallback(MediaSession.Callback callback, Handler handler);
    }
}
