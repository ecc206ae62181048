/*
 * Robolectric tests that take RAActivity through RAHost.launch, which builds it from the package's
 * launch intent and runs create, start and resume, then check what it did to Android through
 * shadows: wake lock, audio focus, registered receivers, scheduled alarms, started activities and
 * dialogs. Commands to the Qt player show up as names in the static QtActivity.nativeCalls list,
 * so an assertion such as "[play]" checks both which commands went out and their order. Tests that
 * need the player call RAHost.registerPlayerService before launch, so that Robolectric hands the
 * service's binder to bindService.
 */
package org.lorlelin.radioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RAActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void clearNativeCalls()
    {
        // nativeCalls is static and outlives a test instance, so without this a test would also
        // see the calls of earlier tests.
        QtActivity.nativeCalls.clear();
    }

    @Test
    public void launchSetsUpTheActivity()
    {
        // Launch on its own must hold a wake lock tagged "Alarm", request audio focus with the
        // activity as listener, register a becoming-noisy receiver and lock a phone to portrait.
        RAActivity activity = RAHost.launch().get();

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("Alarm", shadowOf(wakeLock).getTag());
        assertSame(activity, shadowOf(audio).getLastAudioFocusRequest().listener);
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void tabletIsNotLockedToPortrait()
    {
        // The "large" qualifier gives the screen a tablet size, so isTablet is true and the
        // orientation is left unspecified.
        RuntimeEnvironment.setQualifiers("large");
        RAActivity activity = RAHost.launch().get();
        assertTrue(activity.isTablet());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void closingAfterPlayingStopsThePlayer()
    {
        RAHost.registerPlayerService();
        ActivityController<RAActivity> controller = RAHost.launch();
        controller.get().changeIsPlaying(true);
        // The notification is only checked after the main looper is idled, so any work the play
        // call queued on the main thread has run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(RAHost.playerNotification());

        // Full teardown must undo each thing launch and play set up: the service is stopped, its
        // notification is gone, focus is abandoned with the same listener, the receiver is
        // unregistered and the wake lock is released.
        controller.pause().stop().destroy();

        assertEquals(RAPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(RAHost.playerNotification());
        assertSame(controller.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void closingWithoutPlayingStillReleasesFocusAndReceiver()
    {
        // With this flag Robolectric makes unbindService throw for a connection that was never
        // bound; the asserts check that focus and the receiver are still released when nothing was
        // played.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does for a connection never bound
        ActivityController<RAActivity> controller = RAHost.launch();

        controller.pause().stop().destroy();

        assertSame(controller.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
    }

    @Test
    public void alarmReopensTheAppAndPlays()
    {
        ActivityController<RAActivity> controller = RAHost.launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The delay is in milliseconds on the elapsed-realtime clock, and Robolectric's clock does
        // not move here, so with elapsedRealtime at 100 the trigger is 60100.
        controller.get().armAlarm(60000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);
        // After disAlarm nothing is scheduled, but the captured alarm's PendingIntent still holds
        // its intent, which the next step delivers to simulate the alarm firing.
        controller.get().disAlarm();
        assertNull(alarms.peekNextScheduledAlarm());

        controller.newIntent(shadowOf(alarm.operation).getSavedIntent());
        // The reaction is delayed: after 9 seconds of main-looper time there is no dialog yet, and
        // one more second brings the dialog and the play call.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Alarm", alert.getTitle().toString());
        assertEquals("Alarm " + new SimpleDateFormat("HH:mm").format(new Date()), alert.getMessage().toString());
        assertEquals("[play]", QtActivity.nativeCalls.toString());
    }

    @Test
    public void intentWithoutTheAlarmDoesNothing()
    {
        // A plain intent for RAActivity, without what the alarm's intent carries; even after the
        // full 10 seconds no dialog appears and no native call is made.
        RAHost.launch().newIntent(new Intent(app, RAActivity.class));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(QtActivity.nativeCalls.isEmpty());
    }

    @Test
    public void audioFocusAndHeadphonesPauseAPlayingPlayer()
    {
        RAHost.registerPlayerService();
        RAActivity activity = RAHost.launch().get();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // Focus changes while nothing plays must send no command to the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue("nothing was playing", QtActivity.nativeCalls.isEmpty());

        activity.changeIsPlaying(true);
        // While playing, a transient loss pauses, a gain resumes and the noisy broadcast pauses
        // again, giving "[pause, play, pause]"; the idle delivers the queued broadcast.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[pause, play, pause]", QtActivity.nativeCalls.toString());
    }

    @Test
    public void shareSendsTheCoverOrTheText()
    {
        RAActivity activity = RAHost.launch().get();

        // A 4x4 bitmap is saved as cover.png in the files directory and sent as image/png through
        // a content URI with the song text alongside.
        activity.share("Song", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Intent image = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, image.getAction());
        assertEquals("image/png", image.getType());
        assertEquals("Song", image.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.welsafen.pioneer_radio.provider/files/cover.png", uri.toString());
        assertTrue(new File(app.getFilesDir(), "cover.png").length() > 0);

        // getNextStartedActivity returns started activities in order, so this reads the second
        // share, which with no bitmap falls back to text/plain.
        activity.share("Song", null);
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals("text/plain", text.getType());
        assertEquals("Song", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void smsOpensTheMessagingApp()
    {
        RAActivity activity = RAHost.launch().get();
        // Several numbers joined by ";" go into the sms: URI as given, and the text goes in the
        // "sms_body" extra.
        activity.sms("+100;+200", "Listen");
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("sms:+100;+200"), sms.getData());
        assertEquals("Listen", sms.getStringExtra("sms_body"));

        // The feature is switched off and then on, so hasSmsFeature must follow FEATURE_TELEPHONY
        // rather than return a fixed value.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(activity.hasSmsFeature());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(activity.hasSmsFeature());
    }

    @Test
    public void deviceQueriesAndAlert()
    {
        RAActivity activity = RAHost.launch().get();
        assertFalse(activity.isTablet());
        // The token must be non-null and the same on each call.
        assertNotNull(activity.fcmToken());
        assertEquals(activity.fcmToken(), activity.fcmToken());

        activity.showAlert("Title", "Text");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Text", shadowOf(dialog).getMessage().toString());
        // The dialog's only button is the negative one, labelled "OK".
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
