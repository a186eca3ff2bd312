/*
 * Robolectric tests of the side menu shared by the average, advanced, history and map screens, and
 * of the permission request those screens make. Back toggles the menu instead of closing the
 * screen, and its entries start the matching screen. Its start, pause and stop buttons send the
 * same broadcast as the service notification's actions, and the service then shows the new state
 * in its notification text. The permission tests check the request, the GPS updates that begin
 * once location is granted, and the toast that names each refused permission.
 */
package hu.velnetra.avgspeed.menu;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import hu.velnetra.avgspeed.AppTestCase;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.activities.AdvancedActivity;
import hu.velnetra.avgspeed.activities.AverageActivity;
import hu.velnetra.avgspeed.activities.HistoryActivity;
import hu.velnetra.avgspeed.activities.MapMenuActivity;
import hu.velnetra.avgspeed.database.SpeedCalculator;
import hu.velnetra.avgspeed.events.TrackingState;
import hu.velnetra.avgspeed.services.LocationService;
import hu.velnetra.avgspeed.settings.SettingsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SideMenuTest extends AppTestCase {

    /**
     * Both permissions in the order the screens request them; the request check compares this
     * order.
     */
    private static final String[] BOTH = {ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE};

    /**
     * The menu counts as open when its average entry is shown; isShown is false if that view or
     * any of its parents is not visible.
     */
    private static boolean menuOpen(Activity activity) {
        return activity.findViewById(R.id.side_menu_average).isShown();
    }

    @Test
    public void backTogglesTheMenuOnEachScreenAndItsEntriesOpenTheScreens() {
        // Both are granted first, so setting up the screens makes no permission request.
        grant(BOTH);
        Activity activity = null;
        for (Class<? extends Activity> screen : Arrays.asList(AverageActivity.class, AdvancedActivity.class,
                HistoryActivity.class, MapMenuActivity.class)) {
            // After the loop, activity holds the last screen, the map screen, which the entry
            // checks below use.
            activity = Robolectric.buildActivity(screen).setup().get();
            assertFalse(menuOpen(activity));
            activity.onBackPressed();
            assertTrue(screen.getSimpleName(), menuOpen(activity));
            activity.onBackPressed();
            assertFalse(menuOpen(activity));
            // Back only closed the menu, and the screen stays open.
            assertFalse(activity.isFinishing());
        }
        int[] entries = {R.id.side_menu_average, R.id.side_menu_advanced, R.id.side_menu_map,
                R.id.side_menu_history, R.id.side_menu_settings};
        // Same order as entries, so targets.get(i) is the screen that entries[i] starts; the map
        // entry is clicked on the map screen itself.
        List<Class<?>> targets = Arrays.<Class<?>>asList(AverageActivity.class, AdvancedActivity.class,
                MapMenuActivity.class, HistoryActivity.class, SettingsActivity.class);
        for (int i = 0; i < entries.length; i++) {
            // Back opens the menu again before each click, since the previous click closed it.
            activity.onBackPressed();
            activity.findViewById(entries[i]).performClick();
            assertEquals(targets.get(i).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertFalse(menuOpen(activity));
        }
    }

    @Test
    public void startPauseAndStopSendTheNotificationsBroadcastAndCloseTheMenu() {
        grant(BOTH);
        // The service is set up first, so its foreground notification and its actions exist before
        // any click.
        LocationService service = Robolectric.setupService(LocationService.class);
        Activity activity = Robolectric.buildActivity(AverageActivity.class).setup().get();
        int[] buttons = {R.id.side_menu_start, R.id.side_menu_pause, R.id.side_menu_stop};
        TrackingState[] states = {TrackingState.STARTED, TrackingState.PAUSED, TrackingState.STOPED};
        for (int i = 0; i < buttons.length; i++) {
            // Taken before the click, since the service's notification changes with each new
            // state.
            Notification before = shadowOf(service).getLastForegroundNotification();
            activity.onBackPressed();
            activity.findViewById(buttons[i]).performClick();
            idle();
            assertFalse(menuOpen(activity));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The last broadcast is the one the click just sent.
            Intent sentByMenu = sent.get(sent.size() - 1);
            // Action i of the notification must match button i, so the notification lists start,
            // pause and stop in that order.
            Intent notificationAction = shadowOf(before.actions[i].actionIntent).getSavedIntent();
            // filterEquals compares action, data, type, component and categories but not extras,
            // so the state extra is compared on its own.
            assertTrue(notificationAction.filterEquals(sentByMenu));
            assertEquals(notificationAction.getSerializableExtra("state"), sentByMenu.getSerializableExtra("state"));
            // The service took it: its notification tells the new state.
            assertEquals(app.getString(SpeedCalculator.getStateText(states[i])), shadowOf(service)
                    .getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void asksForBothPermissionsOnceAndAnswersEachRefusal() {
        // No permission is granted, so the screen asks on creation.
        Robolectric.setupService(LocationService.class);
        Activity activity = Robolectric.buildActivity(AverageActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 12 is the request code the screen uses, and the one onRequestPermissionsResult is given
        // below.
        assertEquals(12, request.requestCode);
        assertEquals(Arrays.asList(BOTH), Arrays.asList(request.requestedPermissions));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // No GPS updates are requested while location is not granted.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Granted in the shadow as well, so the app's own permission check matches the answer
        // passed in.
        grant(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(12, BOTH, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        idle();
        // Once location is granted, GPS location updates are requested.
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        String needed = app.getString(R.string.requestPermissionMgs);
        String location = app.getString(R.string.locationPermissionMgs);
        String storage = app.getString(R.string.storagePermissionMgs);
        // The toast starts with the general message and adds one line for each refused permission,
        // location before storage.
        assertEquals(needed + "\n" + storage, ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(12, BOTH, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals(needed + "\n" + location, ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(12, BOTH, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        // Both refused gives both lines.
        assertEquals(needed + "\n" + location + "\n" + storage, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksOnlyWhenEitherPermissionIsMissing() {
        // With only location granted, the missing storage permission alone still brings the
        // request with code 12.
        grant(ACCESS_FINE_LOCATION);
        Activity storageMissing = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals(12, shadowOf(storageMissing).getLastRequestedPermission().requestCode);
        // A new screen is built, since the shadow's last request belongs to the earlier one.
        grant(WRITE_EXTERNAL_STORAGE);
        Activity bothGranted = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // With both granted, no request is made at all.
        assertNull(shadowOf(bothGranted).getLastRequestedPermission());
    }
}
