/*
 * Starts the app as Android and the Qt side would, and prints what happened instead of asserting:
 * the started activity and its orientation, the player notification, the native calls, and whether
 * a service was stopped on teardown. Artist and title come from system properties, so the
 * notification can be checked with any text.
 */
package org.lorlelin.radioapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the app as Android and the Qt side would: mvn -q test -Dtest=RAStart [-Dartist=... -Dtitle=...]
@RunWith(RobolectricTestRunner.class)
public class RAStart
{
    @Test
    public void start()
    {
        RAPlayerService service = RAHost.registerPlayerService();
        ActivityController<RAActivity> controller = RAHost.launch();
        RAActivity activity = controller.get();
        System.out.println("started " + activity.getComponentName().getClassName()
                + ", requested orientation " + activity.getRequestedOrientation());

        // Without -Dartist or -Dtitle the defaults are used; the cover name is fixed and the last
        // argument is null.
        activity.changeMeta(System.getProperty("artist", "Pioneer Radio"), System.getProperty("title", "On air"), "cover.png", null);
        activity.changeIsPlaying(true);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = RAHost.playerNotification();
        // A missing notification is reported rather than failing the run.
        if (notification == null)
        {
            System.out.println("no player notification was posted");
        }
        else
        {
            StringBuilder actions = new StringBuilder();
            // Each action title is printed in brackets, so a playing player shows two titles,
            // first Pause, as the player tests expect.
            for (Notification.Action action : notification.actions)
            {
                actions.append(" [").append(action.title).append(']');
            }
            System.out.println("player notification 3565: title " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", actions" + actions);
        }
        System.out.println("native calls: " + QtActivity.nativeCalls);

        // Teardown runs in the same order as on a device, so the line after it shows whether
        // closing stopped RAPlayerService.
        controller.pause().stop().destroy();
        System.out.println("RAPlayerService stopped: "
                + (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null));
    }
}
