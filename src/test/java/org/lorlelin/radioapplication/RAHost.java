package org.lorlelin.radioapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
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
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(RAActivity.class, intent).create().start().resume();
    }

    // Robolectric creates no bound service by itself: build RAPlayerService and hand its binder to bindService.
    static RAPlayerService registerPlayerService()
    {
        Application app = RuntimeEnvironment.getApplication();
        RAPlayerService service = Robolectric.buildService(RAPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RAPlayerService.class), service.onBind(null));
        return service;
    }
}
