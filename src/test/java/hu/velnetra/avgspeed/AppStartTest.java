/*
 * Checks the start path of the app. After grant is called with fine location, a start of
 * LocationService must be queued on the application. The service's foreground notification must
 * have three actions with "Start" first. The package launcher intent must open AverageActivity,
 * whose speed unit reads "km/h" and needed speed reads "---" once idle has run.
 */
package hu.velnetra.avgspeed;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import hu.velnetra.avgspeed.activities.AverageActivity;
import hu.velnetra.avgspeed.services.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestCase {

    @Test
    public void launcherOpensAverageWithTheServiceRunning() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // getNextStartedService returns an intent already queued, so the service start must have
        // happened before this line.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        LocationService service = Robolectric.setupService(LocationService.class);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(3, notification.actions.length);
        assertEquals("Start", notification.actions[0].title.toString());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AverageActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AverageActivity.class, launcher).setup().get();
        idle();
        // The refresh request that onStart sends is answered by the service.
        assertEquals("km/h", ((TextView) activity.findViewById(R.id.speedUnit)).getText().toString());
        assertEquals("---", ((TextView) activity.findViewById(R.id.neededSpeedValue)).getText().toString());
    }
}
