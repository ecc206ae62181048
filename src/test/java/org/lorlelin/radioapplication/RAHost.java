package org.lorlelin.radioapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Does the hosts' part that Robolectric leaves out: Android's launch of the app, and a bound RAPlayerService.
final class RAHost
{
    private RAHost()
    {
    }

    // Android launches the package's launcher activity, found through the manifest.
    static ActivityController<RAActivity> launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest, so the activity gets the same intent
        // as a home-screen launch.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A resumed activity has already set up audio focus, the wake lock and the noisy receiver.
        return Robolectric.buildActivity(RAActivity.class, intent).create().start().resume();
    }

    // Robolectric creates no bound service by itself: build RAPlayerService and hand its binder to bindService.
    static RAPlayerService registerPlayerService()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Call this before launch, since the binder has to be registered before the activity
        // binds.
        RAPlayerService service = Robolectric.buildService(RAPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RAPlayerService.class), service.onBind(new Intent(app, RAPlayerService.class)));
        return service;
    }

    // RAPlayerService's notification (id 3565), or null when none is posted
    static Notification playerNotification()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Gives null for an id with no posted notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3565);
    }
}
