/*
 * Shows one tracking snapshot as text values: elapsed time, distance, current, maximum and average
 * speed, and current, maximum and minimum altitude. It also shows unit labels and icons for GPS
 * accuracy and tracking state. onCreate picks the light or dark layout from a stored preference.
 * onStart either recreates the activity or broadcasts a request for fresh location data. Event-bus
 * messages reach the base class on the main thread, and snapshots come back through
 * onLocationChanged and onRefresh. Both redraw values and icons, but only onRefresh also redraws
 * the unit labels.
 */
package hu.velnetra.avgspeed.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.LocationInfo;
import hu.velnetra.avgspeed.database.PreferenceAwareActivity;
import hu.velnetra.avgspeed.database.SpeedCalculator;
import hu.velnetra.avgspeed.events.ServiceMessage;
import hu.velnetra.avgspeed.events.TrackingState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Advanced info page
 */

public class AdvancedActivity extends PreferenceAwareActivity {

    /**
     * Refresh the displayed values
     * @param value
     */
    public void refreshValue(LocationInfo value){

        //Load desired calculating method
        int method = Integer.valueOf(AvgSpeedApplication.preferences.getString("calculatingMethod",  "1"));

        //Speed Calculator is used to display locationInfo to desired unit
        //Duration values
        ((TextView)findViewById(R.id.elapsedTimeValue)).setText(SpeedCalculator.formatTime(value.getTimeForMethod(method)));

        //Distance
        ((TextView)findViewById(R.id.distanceValue)).setText(String.valueOf(SpeedCalculator.calculateDistance(value.getTimeForMethod(method),value.getAverageSpeed(),value.getDistance())));

        //Speed

        //Current
        ((TextView)findViewById(R.id.speedValue)).setText(String.valueOf(SpeedCalculator.toSpeedUnit(value.getSpeed())));
        //Max
        ((TextView)findViewById(R.id.maxSpeedValue)).setText(String.valueOf(SpeedCalculator.toSpeedUnitKmh(value.getMaxSpeed())));
        //Average
        ((TextView)findViewById(R.id.avgSpeedVale)).setText(String.valueOf(SpeedCalculator.calculateSpeed(value.getTimeForMethod(method), value.getAverageSpeed(), value.getDistance())));

        //Altitude

        //Rounded altitude values
        ((TextView)findViewById(R.id.altitudeValue)).setText(String.valueOf(SpeedCalculator.roundOneDecimal(value.getAltitude())));
        ((TextView)findViewById(R.id.maxAltitudeVale)).setText(String.valueOf(SpeedCalculator.roundOneDecimal(value.getMaxAltitude())));
        ((TextView)findViewById(R.id.minAltitudeVale)).setText(String.valueOf(SpeedCalculator.roundOneDecimal(value.getMinAltitude())));

    }

    /**
     * Sets the unit labels
     */
    public void refreshUnit(){
        //Getting the unit labels as strings
        String speedLabel = SpeedCalculator.getSpeedUnitLabel(getResources().getStringArray(R.array.speedUnitValues),getResources().getStringArray(R.array.speedUnitArray));
        // The single speed label is shared by the current, maximum and average fields, so all
        // three always show the same unit.
        String distanceLabel = SpeedCalculator.getDistanceLabel(getResources().getStringArray(R.array.distanceUnitValues),getResources().getStringArray(R.array.distanceUnitArray));

        //Set the unit areas
        ((TextView)findViewById(R.id.speedUnit)).setText(speedLabel);
        ((TextView)findViewById(R.id.maxSpeedUnit)).setText(speedLabel);
        ((TextView)findViewById(R.id.avgSpeedUnit)).setText(speedLabel);
        ((TextView)findViewById(R.id.distanceUnit)).setText(distanceLabel);
    }

    /**
     * Refreshes accuracy indicators based on the latest accuracy
     * @param accuracy
     */
    private void refreshAccuary(float accuracy){
        ImageView accuracyImage = (ImageView) findViewById(R.id.sateliteImage);
        // SpeedCalculator maps the raw accuracy to a drawable resource id, and this runs on every
        // location update.
        accuracyImage.setImageResource(SpeedCalculator.getSatelliteIcon(accuracy));
    }

    /**
     * Refresh the state icon based on the latest state
     * @param state
     */
    private void refreshState(TrackingState state){
        ImageView stateImage = (ImageView) findViewById(R.id.stateImage);
        // The state icon is chosen by SpeedCalculator from the TrackingState carried in the same
        // snapshot as the values.
        stateImage.setImageResource(SpeedCalculator.getStateIcon(state));
    }

    /**
     * Recreate activity
     */
    @Override
    public void restartActivity(){
        // The intent is built before finish so the same activity class can be relaunched.
        Intent intent = new Intent(this, AdvancedActivity.class);
        finish();
        // The new instance runs onCreate again, so a changed light/dark preference picks the other
        // layout.
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the preference has never been stored, the default true selects the light layout.
        boolean lightMode = AvgSpeedApplication.preferences.getBoolean("darkOrLightMode", true);
        if (lightMode) {
            this.setContentView(R.layout.activity_advanced_light);
        } else {
            this.setContentView(R.layout.activity_advanced_dark);
        }

        // The status bar colour follows the same flag as the layout, so the two always match.
        this.setStatusbarColor(lightMode);
        // initMenu runs only after setContentView, once the chosen layout is in place.
        initMenu();
    }

    /**
     * Recreate activity if restart is needed
     */
    @Override
    public void onStart() {
        super.onStart();

        //Restart if requested, otherwise ask for fresh location data
        if(restart) {
            // The flag is cleared before restarting, and the restart branch sends no refresh
            // broadcast.
            restart = false;
            restartActivity();
        }
        else {
            // The request goes out as a broadcast with action REFRESH and the extra "refresh" set
            // to LOCATION_DATA. Nothing is returned here; new values only show up when a snapshot
            // is passed to the handlers below.
            Intent refreshIntent = new Intent("android.intent.action.REFRESH").putExtra("refresh", ServiceMessage.LOCATION_DATA);
            this.sendBroadcast(refreshIntent);
        }
    }

    /**
     * Called when a new location has arrived
     * @param value
     */
    @Override
    public void onLocationChanged(LocationInfo value) {
        // Values are drawn first, then the accuracy and state icons, all from the same
        // LocationInfo.
        refreshValue(value);
        refreshAccuary(value.getAccuracy());
        refreshState(value.getState());
    }

    /**
     * Update values and units
     */
    @Override
    public void onRefresh(LocationInfo value) {
        refreshValue(value);
        // This is the only path that rewrites unit labels, so a unit change shows only after a
        // refresh, not after a plain location update.
        refreshUnit();
        refreshAccuary(value.getAccuracy());
        refreshState(value.getState());
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object event){
        // The override exists to carry @Subscribe with MAIN thread mode, so delivered events and
        // the view updates they trigger run on the UI thread. Handling is left to the base class.
        super.onMessageEvent(event);
    }

}
