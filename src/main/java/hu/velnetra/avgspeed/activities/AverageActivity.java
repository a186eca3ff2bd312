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
 * Activity shows measured values and estimated average speeds
 */

public class AverageActivity  extends PreferenceAwareActivity {



    /**
     * Refresh the displayed values
     * @param value
     */
    public void refreshValue(LocationInfo value){

        //Load desired calculating method
        int method = Integer.valueOf(AvgSpeedApplication.preferences.getString("calculatingMethod",  "1"));


        //Remaining distance
        double remainingDistance = SpeedCalculator.getPlannedDistanceValue()
                - SpeedCalculator.getDistanceForMethod(value.getElapsedTime()
                ,value.getAverageSpeed(),value.getDistance(),method);

        //Needed speed
        long remainingTime = SpeedCalculator.getRemainingTime(value.getTimeForMethod(method));
        // -1 marks "no valid needed speed" and is displayed as "---".
        double neededSpeed = -1;

        //The new calculated speed is valid ony if it is in time
        if (remainingTime>=1000){
            // Integer division drops the sub-second part; below 1000 ms the divisor would be 0,
            // so under a second left shows no needed speed. Example: 10000 remaining and 5000 ms
            // gives 2000 per second.
            neededSpeed = remainingDistance/(remainingTime/1000);
        }

        //Speed Calculator is used to display locationInfo to desired unit

        ((TextView)findViewById(R.id.targetAvgSpeedValue)).setText(String.valueOf(SpeedCalculator.getPlannedAverageSpeed()));
        ((TextView)findViewById(R.id.avgSpeedValue)).setText(String.valueOf(SpeedCalculator.calculateSpeed(value.getTimeForMethod(method),value.getAverageSpeed(),value.getDistance())));
        ((TextView)findViewById(R.id.speedValue)).setText(String.valueOf(SpeedCalculator.toSpeedUnit(value.getSpeed())));
        ((TextView)findViewById(R.id.neededSpeedValue)).setText(neededSpeed>=0?String.valueOf(SpeedCalculator.toSpeedUnitValue(neededSpeed)):"---");

        ((TextView)findViewById(R.id.targetDistanceValue)).setText(String.valueOf(SpeedCalculator.getPlannedDistance()));
        ((TextView)findViewById(R.id.distanceValue)).setText(String.valueOf(SpeedCalculator.calculateDistance(value.getTimeForMethod(method),value.getAverageSpeed(),value.getDistance())));
        ((TextView)findViewById(R.id.remainingDistanceValue)).setText(remainingDistance>=0?String.valueOf(SpeedCalculator.toDistanceUnit(remainingDistance)):"---");
        ((TextView)findViewById(R.id.estimatedTimeValue)).setText(remainingTime>=0?SpeedCalculator.formatTime(remainingTime):"--:--:--");
    }

    /**
     * Sets the unit labels
     */
    public void refreshUnit(){
        //Getting the unit labels as strings
        String speedLabel = SpeedCalculator.getSpeedUnitLabel(getResources().getStringArray(R.array.speedUnitValues),getResources().getStringArray(R.array.speedUnitArray));
        String distanceLabel = SpeedCalculator.getDistanceLabel(getResources().getStringArray(R.array.distanceUnitValues),getResources().getStringArray(R.array.distanceUnitArray));
        // The planned speed and distance get their own labels, separate from the live unit labels.
        String plannedSpeedLabel = SpeedCalculator.getPlannedSpeedLabel(getResources().getStringArray(R.array.speedUnitValues),getResources().getStringArray(R.array.speedUnitArray));
        String plannedDistanceLabel = SpeedCalculator.getPlannedDistanceLabel(getResources().getStringArray(R.array.distanceUnitValues),getResources().getStringArray(R.array.distanceUnitArray));

        //Set the unit areas
        ((TextView)findViewById(R.id.targetAvgSpeedUnit)).setText(plannedSpeedLabel);
        ((TextView)findViewById(R.id.avgSpeedUnit)).setText(speedLabel);
        ((TextView)findViewById(R.id.speedUnit)).setText(speedLabel);
        ((TextView)findViewById(R.id.neededSpeedUnit)).setText(speedLabel);
        ((TextView)findViewById(R.id.targetDistanceUnit)).setText(plannedDistanceLabel);
        ((TextView)findViewById(R.id.distanceUnit)).setText(distanceLabel);
        ((TextView)findViewById(R.id.remainingDistanceUnit)).setText(distanceLabel);
    }

    /**
     * Refreshes accuracy indicators based on the latest accuracy
     * @param accuracy
     */
    private void refreshAccuary(float accuracy){
        ImageView accuracyImage = (ImageView) findViewById(R.id.sateliteImage);
        accuracyImage.setImageResource(SpeedCalculator.getSatelliteIcon(accuracy));
    }

    /**
     * Refresh the state icon based on the latest state
     * @param state
     */
    private void refreshState(TrackingState state){
        ImageView stateImage = (ImageView) findViewById(R.id.stateImage);
        stateImage.setImageResource(SpeedCalculator.getStateIcon(state));
    }

    /**
     * Recreate activity
     */
    @Override
    public void restartActivity(){
        // Relaunching through a new Intent picks up changed theme or unit preferences in onCreate.
        Intent intent = new Intent(this, AverageActivity.class);
        finish();
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference is read before setContentView because it picks the layout, and it
        // defaults to the light layout.
        boolean lightMode = AvgSpeedApplication.preferences.getBoolean("darkOrLightMode", true);
        if (lightMode) {
            this.setContentView(R.layout.activity_average_light);
        } else {
            this.setContentView(R.layout.activity_average_dark);
        }

        this.setStatusbarColor(lightMode);
        initMenu();
    }

    /**
     * Recreate activity if restart is needed
     */
    @Override
    public void onStart() {
        // The restart flag is cleared before restartActivity so the relaunched instance does not
        // restart again.
        super.onStart();

        //Restart if requested, otherwise ask for fresh location data
        if(restart) {
            restart = false;
            restartActivity();
        }
        else {
            // Asks the service to resend location data, which should arrive through onRefresh; it
            // is skipped when restarting.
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
        // Only onRefresh also sets the unit labels; new locations update values and icons only.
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
        refreshUnit();
        refreshAccuary(value.getAccuracy());
        refreshState(value.getState());

    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object event){
        super.onMessageEvent(event);
    }
}
