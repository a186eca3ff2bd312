package hu.velnetra.avgspeed.menu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.activities.AdvancedActivity;
import hu.velnetra.avgspeed.activities.AverageActivity;
import hu.velnetra.avgspeed.activities.HistoryActivity;
import hu.velnetra.avgspeed.activities.MapMenuActivity;
import hu.velnetra.avgspeed.events.TrackingState;
import hu.velnetra.avgspeed.settings.SettingsActivity;
import hu.velnetra.avgspeed.util.PermissionHelper;

/**
 * Builds the side menu of the menu activities: screen entries start their activity, Start, Pause
 * and Stop send the same STATE broadcast as the notification actions.
 */
public class MenuSetup {

    /**
     * Sent by the Start, Pause and Stop entries and listened to by registerMenuReceiver, so the
     * two must stay the same.
     */
    private static final String STATE_ACTION = "android.intent.action.STATE";

    /**
     * Builds a new menu over the activity's content (the passed menu is replaced), so it must be
     * called after setContentView. It also asks for the missing permissions with request code 12,
     * which MenuActivity.onRequestPermissionsResult handles.
     */
    public static SlidingMenu createSlidingMenu(SlidingMenu menu, Activity activity, int touchMode) {
        // The passed menu is not used; callers must keep the returned one.
        menu = new SlidingMenu(activity);
        menu.setTouchMode(touchMode);
        menu.setMenu(R.layout.sliding_menu);
        menu.attachToActivity(activity);

        bindActivity(menu, activity, R.id.side_menu_average, AverageActivity.class);
        bindActivity(menu, activity, R.id.side_menu_advanced, AdvancedActivity.class);
        bindActivity(menu, activity, R.id.side_menu_map, MapMenuActivity.class);
        bindActivity(menu, activity, R.id.side_menu_history, HistoryActivity.class);
        bindActivity(menu, activity, R.id.side_menu_settings, SettingsActivity.class);
        bindState(menu, activity, R.id.side_menu_start, TrackingState.STARTED);
        bindState(menu, activity, R.id.side_menu_pause, TrackingState.PAUSED);
        bindState(menu, activity, R.id.side_menu_stop, TrackingState.STOPED);

        // Runs every time a menu is built, so each menu screen asks again while a permission is
        // missing.
        PermissionHelper.requestMissingPermissions(activity);
        return menu;
    }

    /**
     * The caller unregisters the returned receiver in onPause.
     */
    public static BroadcastReceiver registerMenuReceiver(final SlidingMenu menu, Activity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any STATE broadcast closes the menu, whatever its state extra and whoever sent
                // it.
                menu.showContent();
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(STATE_ACTION));
        return receiver;
    }

    private static void bindActivity(final SlidingMenu menu, final Activity activity, int viewId, final Class<?> target) {
        menu.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is closed first, so it is not still open when the user comes back to
                // this screen.
                menu.showContent();
                activity.startActivity(new Intent(activity, target));
            }
        });
    }

    // The menu closes through the menu receiver, which gets the same broadcast.
    private static void bindState(SlidingMenu menu, final Activity activity, int viewId, final TrackingState state) {
        menu.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state travels as the "state" extra.
                activity.sendBroadcast(new Intent(STATE_ACTION).putExtra("state", state));
            }
        });
    }
}
