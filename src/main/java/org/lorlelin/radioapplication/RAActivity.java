/*
 * Qt-hosted activity that links the native player to Android services: the native side reports
 * playback state and track metadata, and this class caches them and passes them to a bound
 * RAPlayerService, which is started on the first switch to playing. Audio focus loss and the
 * audio-becoming-noisy broadcast call the native pause, and regaining focus calls the native play.
 * A wake-up alarm is armed against a single PendingIntent that reopens this same activity with an
 * alarm extra; ten seconds after such an intent arrives, an alert appears and playback starts.
 * onCreate must load the manifest meta-data bundle first, because the alarm text and the wake-lock
 * tag come from it.
 */
package org.lorlelin.radioapplication;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.qtproject.qt5.android.bindings.QtActivity;

public class RAActivity extends QtActivity implements OnAudioFocusChangeListener
{
    private static final String TAG = "RAActivity";
    /**
     * Key and value of the extra that marks an intent as coming from the alarm;
     * process_alarmIntent acts only when both match.
     */
    private static final String ALARM_KEY = "isAlarm";
    private static final String ALARM_VAL = "alarm";
    /**
     * With the same request code and an equal intent, every onCreate gets the same PendingIntent,
     * so armAlarm and disAlarm always target one alarm.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * Set in onCreate; share builds the FileProvider authority from it.
     */
    public static String PACKAGE_NAME;

    public RAActivity()
    {
    }

//ALARM

    public void process_alarmIntent(Intent alarmIntent)
    {
        // A normal launcher intent usually has no extras, and in that case nothing happens.
        Bundle extras = alarmIntent.getExtras();
        if(extras != null)
        {
            String key = extras.getString( ALARM_KEY );
            if( key != null && key.equals( ALARM_VAL ) )
            {
                // The Handler binds to the calling thread's looper, which is the main thread for
                // onCreate and onNewIntent, so the runnable can show a dialog there 10000 ms
                // later.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    // With a 24-hour pattern, an alarm at half past seven gives the message
                    // "<alarm text> 07:30", where the title is the same meta-data string.
                    String dateString = new SimpleDateFormat("HH:mm").format(new Date());
                    showAlert(m_bundle.getString("radiobox.alarm"), m_bundle.getString("radiobox.alarm") + " " + dateString);
                    play();
                }
                }, 10000);
            }
        }
    }
//ALARM

// STANDARD METHODS
    @Override
    public void onNewIntent(Intent intent)
    {
        // Because the alarm intent uses CLEAR_TOP and SINGLE_TOP, it reaches a running instance
        // here instead of creating a new activity.
        super.onNewIntent(intent);
        process_alarmIntent(intent);
    }

    /**
     * The last metadata is cached so that a service which connects later still gets it in
     * onServiceConnected.
     */
    private Bitmap m_cover;
    private String m_title;
    private String m_artist;
    private String m_coverUrl;
    private Bundle m_bundle;

    private PendingIntent m_alarmIntent;
    private PowerManager.WakeLock m_wakeLock;
    private AlarmManager m_alarmMgr;
// AUDIO_FOCUS
    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Prevents a second registration or an unregistration that has no matching registration.
     */
    private boolean m_audioNoisyReceiverRegistered = false;
    private final BroadcastReceiver m_audioNoisyReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    // A noisy event, such as a headset being unplugged, leaves m_isAudioFocusWait
                    // unchanged, so a later focus gain does not resume playback.
                    if(m_isPlaying)
                    {
                        pause();
                    }
                }
            }
        };

    /**
     * Null until the connection arrives and again after a disconnect; every call through it is
     * guarded against null.
     */
    private RAPlayerService m_boundService = null;
    /**
     * Set when the bind is requested, not when it connects; onDestroy uses it to decide whether to
     * unbind.
     */
    private boolean m_serviceBound = false;
    /**
     * True only after a focus loss paused playback; it is what lets a focus gain resume playback.
     */
    private boolean m_isAudioFocusWait = false;
    private boolean m_isPlaying = false;
    private AudioManager m_audioManager = null;

    private ServiceConnection m_connection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // After the cast, the cached metadata and play state are pushed right away, so the
            // service catches up on changes made before it bound.
            m_boundService = ((RAPlayerService.RAPlayerServiceBinder) service).getService();
            m_boundService.changeMeta(m_artist, m_title, m_coverUrl, m_cover);
            m_boundService.changeIsPlaying( m_isPlaying );
        }
        public void onServiceDisconnected(ComponentName name)
        {
            m_boundService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PACKAGE_NAME = getApplicationContext().getPackageName();
        // If the meta-data cannot be read, the activity finishes and returns before any other
        // setup, so the audio, wake-lock and alarm fields stay null.
        try //загрузка бандла из метаинфы про наш апп
        {
            ApplicationInfo app = this.getPackageManager().getApplicationInfo( PACKAGE_NAME, PackageManager.GET_META_DATA );
            m_bundle = app.metaData;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.finish();
            return;
        }
// AUDIO_FOCUS
        m_audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        m_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        registerAudioNoisyReceiver(); //registerReceiver

        Context context = getApplicationContext();

// не даем телефон погрузить в сон
        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock keeps the screen bright and turns it on when acquired, and it is held
        // until onDestroy releases it; its tag is the alarm string from the meta-data.
        m_wakeLock = mgr.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, m_bundle.getString("radiobox.alarm") );
        m_wakeLock.acquire();
// чтобы наш апп из sleep запускался
getWindow().setFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );

// на будильнике, чтобы повторно не стартовал наш апп, а только в onNewIntent
        m_alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent targets this activity, and the flags make the alarm go through onNewIntent
        // when an instance already exists.
        Intent intent = new Intent(context, RAActivity.class);
//делаем так, чтобы не стартовало новое приложение, а onNewIntent дернулся
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra( ALARM_KEY, ALARM_VAL );
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // creating a second one.
        m_alarmIntent = PendingIntent.getActivity( context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        // Only screens below the large size class are locked to portrait.
        if( ! isTablet() )
        {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        // Covers the case where the alarm intent itself launched the activity.
        process_alarmIntent(getIntent());
    }

    /**
     * Foreground state and the notification are removed first, then the service is unbound and
     * stopped, then the receiver, focus and wake lock are released; an exception skips the
     * remaining steps, but super.onDestroy still runs.
     */
    protected void onDestroy()
    {
        try
        {
            if(m_boundService != null)
            {
                m_boundService.stopForeground( true );
                m_boundService.cancelNotification();
            }
            if(m_serviceBound)
            {
                unbindService(m_connection);
            }
            this.stopService(new Intent(this, RAPlayerService.class));

            unregisterAudioNoisyReceiver();
            m_audioManager.abandonAudioFocus(this);
            m_wakeLock.release();

            m_boundService = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }
// SERVICE
    public void startService()
    {
        // Flag 0 means the bind does not create the service; the startService call below creates
        // it, and the connection then arrives in onServiceConnected.
        bindService( new Intent(this, RAPlayerService.class), m_connection, 0 );
        m_serviceBound = true;
        startService(new Intent(this, RAPlayerService.class));
    }

// EXPORTABLE METHODS
    public static native void play();
    public static native void pause();
    public static native void needUpdateMeta();
    public static native void needUpdateTop();
    public static native void nextTrack();
    public static native void prevTrack();
    public static native void like();
    public static native void dislike();
    public static native void closePopups();
    public static native void quit();

    public boolean isTablet()
    {
        // For example, the masked values LARGE (3) and XLARGE (4) count as tablet, while SMALL (1)
        // and NORMAL (2) do not.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean hasSmsFeature()
    {
        // The telephony feature is used as the test for whether an SMS can be sent.
        return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public String fcmToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public void showAlert(String title, String text)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(text);
        // The only button is a negative "OK" that cancels the dialog.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void armAlarm(int delay)
    {
        // Any pending alarm is cancelled first so that only one is ever pending; for example, a
        // delay of 60000 fires one minute later on the elapsed-realtime clock and wakes the
        // device, whatever the wall clock does.
        disAlarm();
        // m_alarmMgr is null if onCreate returned early.
        if(m_alarmMgr != null)
        {
            m_alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, m_alarmIntent);
        }
    }

    public void disAlarm()
    {
        if(m_alarmMgr != null)
        {
            m_alarmMgr.cancel(m_alarmIntent);
        }
    }

    public void changeMeta(String artist, String title, String coverUrl, Bitmap cover)
    {
        m_artist = artist;
        m_title = title;
        m_coverUrl = coverUrl;
        m_cover = cover;
        // Without a bound service, the values are only cached until onServiceConnected forwards
        // them.
        if(m_boundService != null)
        {
            m_boundService.changeMeta(artist,title,coverUrl,cover);
        }
    }

    private boolean m_podcastMode = false;

    public void changePodcastMode(boolean isPodcast)
    {
        m_podcastMode = isPodcast;
    }

    public void changeIsPlaying(boolean isPlaying)
    {
        // A repeated value returns early, so the service is not started or notified again.
        if(m_isPlaying == isPlaying)
        {
            return;
        }

        m_isPlaying = isPlaying;
        if(m_boundService != null)
        {
            m_boundService.changeIsPlaying( isPlaying );
        }
        else if( isPlaying )
        {
            startService();
        }
    }

    public void share(String songName, Bitmap shareImage)
    {
        if(shareImage != null)
        {
            try
            {
                Context context = getApplicationContext();
                // The same file name is overwritten on every share.
                File qImage = new File(context.getFilesDir(), "cover.png");

                FileOutputStream stream = new FileOutputStream(qImage);
                shareImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
                qImage.setReadable(true, false);

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("image/png");

                // The authority must match the provider declared for the package; if any step
                // throws, the error is logged and nothing is shared.
                Uri dataUri = FileProvider.getUriForFile(context, PACKAGE_NAME + ".provider", qImage);
                share.putExtra(Intent.EXTRA_STREAM, dataUri);
                share.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(share);
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Without an image, only the song name is sent as plain text.
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, songName);
            share.setType("text/plain");
            startActivity(share);
        }
    }

    public void sms(String phones, String text)
    {
        // The phone list is placed in the sms: URI, and the messaging app opens with the body
        // filled in for the user to send.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phones));
        sendIntent.putExtra("sms_body", text);
        startActivity(sendIntent);
    }
// AUDIO_FOCUS
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        try
        {
            // Focus-loss codes are negative (loss -1, transient -2, can-duck -3) and gains are
            // positive, so every kind of loss, including ducking, pauses playback.
            if(focusChange <= 0) //потеряли звуковой фокус
            {
                if(m_isPlaying)
                {
                    m_isAudioFocusWait = true;
                    pause();
                }
            }
            else // вернулся звуковой фокус
            {
                if(m_isAudioFocusWait)
                {
                    m_isAudioFocusWait = false;
                    play();
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
// AUDIO_FOCUS
//регистрируем Receiver
    private void registerAudioNoisyReceiver() {
        if (!m_audioNoisyReceiverRegistered) {
            // The receiver is registered on the application context, so unregistering must use the
            // same context.
            getApplicationContext().registerReceiver(m_audioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);
            m_audioNoisyReceiverRegistered = true;
        }
    }
//отключаем Receiver
    private void unregisterAudioNoisyReceiver() {
        if (m_audioNoisyReceiverRegistered) {
            getApplicationContext().unregisterReceiver(m_audioNoisyReceiver);
            m_audioNoisyReceiverRegistered = false;
        }
    }
}
