/*
 * Runs a media session for a radio player, mirrors its metadata and play/pause state in a media
 * notification, and routes transport controls back to RAActivity. onCreate loads the app's
 * manifest meta-data into m_bundle, which supplies the channel id, icons, labels and default art
 * for everything after. It then creates the session with empty metadata and a play/stop state and
 * starts in the foreground. Bound callers push changes through changeMeta and changeIsPlaying,
 * which update the session and then rebuild the notification from it. Media button intents reach
 * onStartCommand and are dispatched to RASessionCallback, which calls RAActivity's static play and
 * pause or stops the service.
 */
package org.lorlelin.radioapplication;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

/*
 * MediaSessionCompat provides a token that the session and controller can use to communicate.
 * The session is released in the service's onDestroy() method.
 */

public class RAPlayerService extends MediaBrowserServiceCompat {

    private static final String TAG = RAPlayerService.class.getSimpleName();
    private static final int REQUEST_CODE = 99;
    private static final int NOTIFICATION_ID = 3565;

    private MediaSessionCompat m_mediaSession;
    /**
     * The builders live for the whole service, so each update builds on the last one: changeMeta
     * overwrites only its keys, and changeIsPlaying replaces the actions and state.
     */
    private PlaybackStateCompat.Builder m_playbackBuilder;
    private MediaMetadataCompat.Builder m_metadataBuilder;
    private NotificationManagerCompat m_notificationManager;
    /**
     * Every "radiobox.*" lookup in this class reads from this bundle, so all of them depend on
     * onCreate having filled it.
     */
    private Bundle m_bundle;

    public static String PACKAGE_NAME;

    private final IBinder m_binder = new RAPlayerServiceBinder();

    // MARK: - Service
    @Override
    public IBinder onBind(Intent intent) {
        // Media browser clients bind with SERVICE_INTERFACE and get the MediaBrowserServiceCompat
        // binder. Any other bind gets the local binder, whose getService hands back this instance
        // for direct method calls.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return m_binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PACKAGE_NAME = this.getApplicationContext().getPackageName();
        try {
            // GET_META_DATA is required for metaData to be filled. If the lookup throws, the
            // service asks to stop and returns before any session exists.
            m_bundle = this.getPackageManager().getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA).metaData;
        } catch (Exception error) {
            error.printStackTrace();
            this.stopSelf();
            return;
        }

        // Notification channels exist only from API 26. The builder in updateNotification posts to
        // this same channel id, and IMPORTANCE_LOW keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = m_bundle.getString("radiobox.channel_id");
            String channel_name = m_bundle.getString("radiobox.channel_name");
            NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        m_mediaSession = new MediaSessionCompat(this, RAPlayerService.TAG);

        Context context = getApplicationContext();
        Intent intent = new Intent(context, RAActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP brings an existing RAActivity to the front instead of stacking a new one.
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for REQUEST_CODE.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        m_mediaSession.setSessionActivity(pendingIntent);

        m_mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        m_metadataBuilder = new MediaMetadataCompat.Builder();
        // Setting empty metadata makes controller.getMetadata() non-null, so updateNotification
        // can build the first notification before any track info arrives.
        m_mediaSession.setMetadata(m_metadataBuilder.build());

        m_playbackBuilder = new PlaybackStateCompat.Builder();
        // No state is set here, so the session reports STATE_NONE. The first notification
        // therefore shows the play action.
        m_playbackBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY);
        m_mediaSession.setPlaybackState(m_playbackBuilder.build());
        m_mediaSession.setActive(true);
        m_mediaSession.setCallback(new RASessionCallback());

        // Publishing the token lets MediaBrowser clients connect to this session.
        setSessionToken(m_mediaSession.getSessionToken());

        m_notificationManager = NotificationManagerCompat.from(this);
        // With metadata and playback state both set above, a notification is built, and the
        // service goes into the foreground with it.
        Notification notification = updateNotification();
        if (notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // The root id comes from meta-data, and every client package and uid is given a root.
        return new BrowserRoot(m_bundle.getString("radiobox.app_name"), null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // No browsable items are offered; the result is sent as null rather than as a list.
        result.sendResult(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification actions are built with buildMediaButtonPendingIntent, so taps arrive here
        // and are passed to the session, which invokes RASessionCallback.
        MediaButtonReceiver.handleIntent(m_mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        m_mediaSession.release();
        m_notificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    // MARK: - Notification
    public void cancelNotification() {
        m_notificationManager.cancel(NOTIFICATION_ID);
    }

    // MARK: - Player
    public void changeMeta(String artist, String title, String coverUrl, Bitmap art) {

        // Keys are overwritten on each call, so a track change fully replaces the previous artist,
        // title and URI.
        m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, coverUrl);
        // When no bitmap is given, the default art resource id is read from meta-data and decoded.
        if (art == null) {
            art = BitmapFactory.decodeResource(this.getResources(), m_bundle.getInt("radiobox.ic_default_art"));
        }
        m_metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
        m_mediaSession.setMetadata(m_metadataBuilder.build());

        updateNotification();
    }

    public void changeIsPlaying(boolean isPlaying) {

        // For example, isPlaying true gives STOP|PAUSE with STATE_PLAYING, and false gives
        // STOP|PLAY with STATE_PAUSED.
        long actions = PlaybackStateCompat.ACTION_STOP;
        actions |= (isPlaying ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY);

        m_playbackBuilder.setActions(actions);

        int new_state = (isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);

        // The position is reported as unknown with speed 1, stamped with the current elapsed
        // realtime.
        m_playbackBuilder.setState(new_state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f, SystemClock.elapsedRealtime());
        m_mediaSession.setPlaybackState(m_playbackBuilder.build());

        updateNotification();
    }

    protected Notification updateNotification() {

        // State is read back through the controller rather than the builders, so the notification
        // shows what the session actually holds.
        MediaControllerCompat controller = m_mediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        PlaybackStateCompat playbackState = controller.getPlaybackState();

        if ((metadata == null) || (playbackState == null)) {
            return null;
        }

        // Any state other than PLAYING, including NONE and PAUSED, shows the play action.
        boolean isPlaying = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;

        NotificationCompat.Action actionPlay;
        if (isPlaying) {
            actionPlay = new NotificationCompat.Action(m_bundle.getInt("radiobox.ic_pause"),
                    m_bundle.getString("radiobox.label_pause"),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));
        } else {
            actionPlay = new NotificationCompat.Action(m_bundle.getInt("radiobox.ic_play"),
                    m_bundle.getString("radiobox.label_play"),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY));
        }

        NotificationCompat.Action actionStop = new NotificationCompat.Action(m_bundle.getInt("radiobox.ic_stop"),
                m_bundle.getString("radiobox.label_pause"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        MediaDescriptionCompat description = metadata.getDescription();
        // The description's icon is derived from the metadata's bitmaps, so art stored by
        // changeMeta shows up here.
        Bitmap art = description.getIconBitmap();
        if (art == null) {
            art = BitmapFactory.decodeResource(this.getResources(), m_bundle.getInt("radiobox.ic_default_art"));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, m_bundle.getString("radiobox.channel_id"));
        // Compact view shows action index 0, the play/pause toggle. The session token ties the
        // notification to the session, and public visibility shows it on the lock screen.
        builder
                .setStyle(new MediaStyle()
                    .setShowActionsInCompactView(0)
                    .setMediaSession(m_mediaSession.getSessionToken())
                )
                .addAction(actionPlay)
                .addAction(actionStop)
                .setSmallIcon(m_bundle.getInt("radiobox.ic_notification"))
                .setShowWhen(false)
                .setContentIntent(controller.getSessionActivity())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        ;

        Notification notification = builder.build();
        // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding
        // a new one.
        m_notificationManager.notify(NOTIFICATION_ID, notification);

        return notification;
    }

    // MARK: - Nested Classes
    public class RAPlayerServiceBinder extends Binder {
        /**
         * Returns the outer service so a bound activity can call changeMeta and changeIsPlaying
         * directly.
         */
        public RAPlayerService getService() {
            return RAPlayerService.this;
        }
    }

    private final class RASessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {

            try {
                // Playback is controlled through RAActivity's static methods, and any exception is
                // only printed, so a failure does not propagate out of the session callback.
                RAActivity.play();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        @Override
        public void onPause() {

            try {
                RAActivity.pause();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        @Override
        public void onStop() {

            // stopForeground(true) removes the notification and stopSelf ends the service. The
            // explicit cancel also clears a notification posted under the same id outside
            // foreground mode, and the activity's playback is then paused.
            RAPlayerService.this.stopForeground(true);
            RAPlayerService.this.stopSelf();
            m_notificationManager.cancel(NOTIFICATION_ID);

            try {
                RAActivity.pause();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
}
