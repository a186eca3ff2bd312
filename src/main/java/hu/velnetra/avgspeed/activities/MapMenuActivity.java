/*
 * Shows the map with a sliding menu and a live measurement panel. onCreate builds the menu, sizes
 * the panel, sets unit labels and applies dark colors when asked. A preference listener only marks
 * that a display setting changed; onStart then replaces the activity with a fresh instance that
 * rebuilds under the new settings. A menu broadcast receiver is held only between onResume and
 * onPause, while the listener lives from onCreate to onDestroy. refreshDisplay fills only the
 * panel fields visible in the current panel state.
 */
package hu.velnetra.avgspeed.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.LocationInfo;
import hu.velnetra.avgspeed.database.SpeedCalculator;
import hu.velnetra.avgspeed.menu.MenuSetup;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Modified MapActivity to menu handling.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MapMenuActivity extends MapActivity {

    /**
     * Set by the preference listener; onStart clears it before restarting the activity.
     */
    protected boolean restart = false;
    /**
     * Menu broadcast receiver, held only between onResume and onPause.
     */
    private BroadcastReceiver receiver;
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, and because
     * onDestroy needs the same object to unregister it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private SlidingMenu menu;


    /**
     * The listener only sets restart for the eleven listed keys; other keys leave it untouched,
     * and the change takes effect at the next onStart, not at once.
     */
    private void addHandler() {
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                switch (key) {
                    case "darkOrLightMode":
                    case "displayAlwaysOn":
                    case "baseSpeedUnit":
                    case "fileChooser":
                    case "buildingOnKey":
                    case "labelOnKey":
                    case "scaleOnKey":
                    case "trackedPathOnKey":
                    case "poiOnKey":
                    case "mapDisplayOnKey":
                    case "mapSourceKey":
                        restart = true;
                        break;
                }
            }
        };
        AvgSpeedApplication.preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Relaunches with a fresh intent that carries no extras; finish runs first so this instance is
     * discarded and the new one rebuilds under the changed preferences.
     */
    private void restartActivity() {
        Intent intent = new Intent(this, MapMenuActivity.class);
        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handler: it closes the menu when shown and opens it
        // otherwise, so it never leaves the activity.
        if (menu.isShown()) {
            menu.toggle();
        } else {
            menu.showMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // menu is still null here; the helper returns the menu that back handling and the receiver
        // use later.
        menu = MenuSetup.createSlidingMenu(menu, this, 0);
        // Registered in onCreate and removed only in onDestroy, so changes made while the activity
        // is stopped still set the flag.
        addHandler();
        LinearLayout dragView = (LinearLayout) findViewById(R.id.dragView);
        mLayout.setPanelHeight(190);
        mViewFlipper.setDisplayedChild(MapDisplayLayout.MAP_DISPLAY.getId());
        // mapDisplayOnKey, default false, decides whether the live panel shows: on collapses it
        // and sets unit labels, off hides it, and refreshDisplay then fills nothing because HIDDEN
        // matches no case.
        if (AvgSpeedApplication.preferences.getBoolean("mapDisplayOnKey", false)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            String speedLabel = SpeedCalculator.getSpeedUnitLabel(getResources().getStringArray(R.array.speedUnitValues), getResources().getStringArray(R.array.speedUnitArray));
            String distanceLabel = SpeedCalculator.getDistanceLabel(getResources().getStringArray(R.array.distanceUnitValues), getResources().getStringArray(R.array.distanceUnitArray));
            // Target distance and target average speed take the planned labels; needed speed and
            // remaining distance use the live ones.
            String plannedSpeedLabel = SpeedCalculator.getPlannedSpeedLabel(getResources().getStringArray(R.array.speedUnitValues), getResources().getStringArray(R.array.speedUnitArray));
            String plannedDistanceLabel = SpeedCalculator.getPlannedDistanceLabel(getResources().getStringArray(R.array.distanceUnitValues), getResources().getStringArray(R.array.distanceUnitArray));
            ((TextView)findViewById(R.id.dSpeedUnit)).setText(speedLabel);
            ((TextView)findViewById(R.id.dDistanceUnit)).setText(distanceLabel);
            ((TextView)findViewById(R.id.dMaxSpeedUnit)).setText(speedLabel);
            ((TextView)findViewById(R.id.dTargetAvgSpeedUnit)).setText(plannedSpeedLabel);
            ((TextView)findViewById(R.id.dTargetDistanceUnit)).setText(plannedDistanceLabel);
            ((TextView)findViewById(R.id.dNeededSpeedUnit)).setText(speedLabel);
            ((TextView)findViewById(R.id.dRemainingDistanceUnit)).setText(distanceLabel);

        } else {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
        // Same rule as the history screen: only darkOrLightMode false applies the dark palette.
        if (!AvgSpeedApplication.preferences.getBoolean("darkOrLightMode", true)) {
            int bgColor = ResourcesCompat.getColor(getResources(), R.color.black, null);
            int frameColor = ResourcesCompat.getColor(getResources(), R.color.dark_gray, null);
            int themeColor = ResourcesCompat.getColor(getResources(), android.R.color.darker_gray, null);
            int valueColor = ResourcesCompat.getColor(getResources(), R.color.holo_orange_dark, null);
            dragView.setBackgroundColor(bgColor);
            findViewById(R.id.dSubDisplay).setBackgroundColor(frameColor);
            findViewById(R.id.display).setBackgroundColor(bgColor);
            ((TextView) findViewById(R.id.dAvgSpeedTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.dAvgSpeedValue)).setTextColor(valueColor);

            ((TextView) findViewById(R.id.dSpeedTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.dSpeedValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dSpeedUnit)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dElapsedTimeValue)).setTextColor(valueColor);

            ((TextView) findViewById(R.id.dDistanceTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.dDistanceValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dDistanceUnit)).setTextColor(valueColor);

            ((TextView) findViewById(R.id.dMaxSpeedTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.dMaxSpeedValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dMaxSpeedUnit)).setTextColor(valueColor);

            ((TextView) findViewById(R.id.dAltitudeTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.dAltitudeValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dAltitudeUnit)).setTextColor(valueColor);

            ((TextView) findViewById(R.id.dAccuracyTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.dAccuracyValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dAccuracyUnit)).setTextColor(valueColor);

            ((TextView) findViewById(R.id.dTargetDistanceTitle)).setTextColor(themeColor);
            findViewById(R.id.dTargetDistanceTitle).setBackgroundColor(frameColor);
            ((TextView) findViewById(R.id.dTargetDistanceValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dTargetDistanceUnit)).setTextColor(valueColor);

            ((TextView) findViewById(R.id.dTargetAvgSpeedTitle)).setTextColor(themeColor);
            findViewById(R.id.dTargetAvgSpeedTitle).setBackgroundColor(frameColor);
            ((TextView) findViewById(R.id.dTargetAvgSpeedValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dTargetAvgSpeedUnit)).setTextColor(valueColor);

            ((TextView) findViewById(R.id.dRemainingDistanceTitle)).setTextColor(themeColor);
            findViewById(R.id.dRemainingDistanceTitle).setBackgroundColor(frameColor);
            ((TextView) findViewById(R.id.dRemainingDistanceValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dRemainingDistanceUnit)).setTextColor(valueColor);

            ((TextView) findViewById(R.id.dNeededSpeedTitle)).setTextColor(themeColor);
            findViewById(R.id.dNeededSpeedTitle).setBackgroundColor(frameColor);
            ((TextView) findViewById(R.id.dNeededSpeedValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.dNeededSpeedUnit)).setTextColor(valueColor);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in addHandler.
        AvgSpeedApplication.preferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pairs with registration in onResume; skipped when no receiver was returned.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiver = MenuSetup.registerMenuReceiver(menu, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on each start, so a setting changed while the activity was stopped triggers one
        // restart on return.
        if (restart) {
            restart = false;
            restartActivity();
        }
    }

    @Override
    protected void refreshDisplay(LocationInfo info) {
        int method;
        long futureTime;
        double neededSpeed;
        double remainingDistance;
        // The same calculating method drives every time-based value in every panel state.
        method = Integer.valueOf(AvgSpeedApplication.preferences.getString("calculatingMethod", "1"));
        // A larger panel state also fills every field of the smaller ones, so the cases fall through.
        switch (mLayout.getPanelState()) {
            case EXPANDED:
                // Remaining distance is planned distance minus distance covered so far; once the
                // target is passed it goes negative and both remaining distance and needed speed
                // show "---".
                remainingDistance = SpeedCalculator.getPlannedDistanceValue() - SpeedCalculator.getDistanceForMethod(info.getElapsedTime(), info.getAverageSpeed(), info.getDistance(),
                        method);
                // Worked case: planned 10000, covered 4000, so remaining is 6000; with 300000 ms
                // left, futureTime/1000 is 300 and needed speed is 6000/300 = 20 per second before
                // unit conversion. 2500 ms left gives 2 s, since the division truncates.
                futureTime = SpeedCalculator.getRemainingTime(info.getTimeForMethod(method));

                // futureTime / 1000 is integer division in long, so under one second left would
                // divide by zero; it shows no needed speed instead.
                if (futureTime >= 1000)
                    neededSpeed = remainingDistance / (futureTime / 1000);
                else
                    neededSpeed = -1;
                ((TextView) findViewById(R.id.dTargetAvgSpeedValue)).setText(String.valueOf(SpeedCalculator.getPlannedAverageSpeed()));
                ((TextView) findViewById(R.id.dTargetDistanceValue)).setText(String.valueOf(SpeedCalculator.getPlannedDistance()));
                ((TextView) findViewById(R.id.dNeededSpeedValue)).setText(neededSpeed >= 0 ? String.valueOf(SpeedCalculator.toSpeedUnitValue(neededSpeed)) : "---");
                ((TextView) findViewById(R.id.dRemainingDistanceValue)).setText(remainingDistance >= 0 ? String.valueOf(SpeedCalculator.toDistanceUnit(remainingDistance)) : "---");

            // ANCHORED fills distance, max speed, altitude and accuracy, then continues into
            // COLLAPSED.
            case ANCHORED:
                ((TextView) findViewById(R.id.dDistanceValue)).setText(String.valueOf(SpeedCalculator.calculateDistance(info.getTimeForMethod(method), info.getAverageSpeed(), info.getDistance())));
                ((TextView) findViewById(R.id.dMaxSpeedValue)).setText(String.valueOf(SpeedCalculator.toSpeedUnitKmh(info.getMaxSpeed())));
                ((TextView) findViewById(R.id.dAltitudeValue)).setText(String.valueOf(SpeedCalculator.roundOneDecimal(info.getAltitude())));
                ((TextView) findViewById(R.id.dAccuracyValue)).setText(String.valueOf(SpeedCalculator.roundOneDecimal(info.getAccuracy())));
            // COLLAPSED fills live speed, average speed and elapsed time; any other state, such as
            // HIDDEN, matches no case and leaves every field unchanged.
            case COLLAPSED:
                ((TextView) findViewById(R.id.dSpeedValue)).setText(String.valueOf(SpeedCalculator.toSpeedUnit(info.getSpeed())));
                ((TextView) findViewById(R.id.dAvgSpeedValue)).setText(String.valueOf(SpeedCalculator.calculateSpeed(info.getTimeForMethod(method), info.getAverageSpeed(), info.getDistance())));
                ((TextView) findViewById(R.id.dElapsedTimeValue)).setText(SpeedCalculator.formatTime(info.getTimeForMethod(method)));
        }
    }

}
