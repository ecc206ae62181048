/*
 * Tests RAPlayerService as bound by a launched RAActivity. Before each test the service is
 * registered for binding, the activity is launched, given metadata and told to play, and the main
 * looper is idled so the player notification is posted. The tests then read that notification,
 * bind as a media browser, and press its buttons, which return to the service through a started
 * ACTION_MEDIA_BUTTON intent.
 */
package org.lorlelin.radioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RAPlayerServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private RAPlayerService service;
    private RAActivity activity;

    @Before
    public void playing()
    {
        // nativeCalls is static, so it is cleared first for each test to see only its own calls.
        QtActivity.nativeCalls.clear();
        service = RAHost.registerPlayerService();
        activity = RAHost.launch().get();
        activity.changeMeta("Artist", "Title", "cover.png", null);
        activity.changeIsPlaying(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the Qt side's play posts the media notification and keeps the service in the foreground
    @Test
    public void playingPostsThePlayerNotification()
    {
        Notification notification = RAHost.playerNotification();
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.actions.length);
        assertEquals("Pause", notification.actions[0].title);
        // A large icon is required here, even though the metadata names only "cover.png".
        assertNotNull("default art", notification.getLargeIcon());
        assertEquals(RAActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The foreground notification id matches the one RAHost.playerNotification reads, 3565.
        assertEquals(3565, shadowOf(service).getLastForegroundNotificationId());

        // No idle is done here, so switching to not playing must update the first action to "Play"
        // at once.
        activity.changeIsPlaying(false);
        assertEquals("Play", RAHost.playerNotification().actions[0].title);
    }

    // a media browser client binds with the browser action and gets the browser service's binder
    @Test
    public void browserClientGetsTheBrowserBinder() throws Exception
    {
        // A bind with the media browser action must get a binder whose descriptor is the
        // platform's media browser interface.
        IBinder binder = service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        assertEquals("android.service.media.IMediaBrowserService", binder.getInterfaceDescriptor());
    }

    // a notification button goes MediaButtonReceiver -> onStartCommand -> session callback
    private void press(int action) throws Exception
    {
        // Clearing first makes getNextStartedService return the service start caused by this press
        // and not an earlier one.
        shadowOf(app).clearStartedServices();
        RAHost.playerNotification().actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, started.getAction());
        // Robolectric records the started service without running it, so the intent is passed to
        // onStartCommand by hand.
        service.onStartCommand(started, 0, 1);
    }

    @Test
    public void pauseButtonPausesThePlayer() throws Exception
    {
        // While playing, action 0 is the Pause button.
        press(0);
        assertEquals("[pause]", QtActivity.nativeCalls.toString());
    }

    @Test
    public void stopButtonStopsTheService() throws Exception
    {
        // Action 1 must stop the service itself, remove the notification and pause the player.
        press(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(RAHost.playerNotification());
        assertEquals("[pause]", QtActivity.nativeCalls.toString());
    }
}
