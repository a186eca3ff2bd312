/*
 * Replays one recorded measurement on the map. onCreate loads the measurement named by the
 * intent's id and decodes its route into three parallel lists: points, timestamps in milliseconds
 * and speeds. It draws the route as one path and binds a seek bar whose progress is a point index.
 * Each change moves a single marker and recomputes distance, average, speed and time up to that
 * point. The sliding panel also shows statistics for the whole measurement and unit labels, and
 * uses dark colors when a preference asks for them.
 */
package hu.velnetra.avgspeed.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import hu.velnetra.mapview.MapPositionKey;
import hu.velnetra.compass.marker.LocationMarker;
import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.LocationInfo;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.SpeedCalculator;
import hu.velnetra.avgspeed.util.AppVersion;
import hu.velnetra.avgspeed.util.GeoUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.oscim.android.MapPreferences;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MapHistoryActivity extends MapActivity {

    /**
     * Measurement id read from the launching intent; it is -1 when the extra is absent.
     */
    private Integer id;
    /**
     * Parallel lists: index i in points, times and speeds describes the same sample, and the seek
     * bar progress is that index.
     */
    private List<GeoPoint> points;
    private List<Long> times;
    private List<Float> speeds;
    /**
     * Replay fields, rewritten by refreshDisplay on every seek bar change.
     */
    private TextView trackingAvg;
    private TextView trackingSpeed;
    private TextView trackingTime;
    private TextView trackingDistance;



    /**
     * The one marker on the map, kept so refreshPosition can remove it before adding the next;
     * null until the first position is shown.
     */
    private LocationMarker marker;


    private void initPath(List<GeoPoint> points) {
        PathLayer pathLayer = new PathLayer(mMap, ContextCompat.getColor(this, R.color.holo_red_dark), 6);
        pathLayer.setPoints(points);
        mMap.layers().add(pathLayer);
        mMap.updateMap(true);
        mMap.render();
    }

    /**
     * Index 0 shows zero distance; it and any point timed as the first show a blank average,
     * because the elapsed time since the first sample is zero and dividing by it would give NaN or
     * infinity.
     */
    private void refreshDisplay(int index){
        // subList(0,index+1) includes the point at index, so the distance covers the segments up to
        // and including the one that ends at point index.
        double distance=GeoUtils.pathLength(points.subList(0,index+1));
        // The raw path length is converted to the chosen distance unit only for display; the
        // average below uses the unconverted value.
        trackingDistance.setText(String.valueOf(SpeedCalculator.toDistanceUnit(distance)));
        // Skips average, speed and time when the route had no timestamps or speeds, while the
        // distance above is still shown. When non-empty, times and speeds are read at the same
        // index as points, so they need at least index+1 entries.
        if(times.size()>0&&speeds.size()>0) {
            if(times.get(index)>times.get(0)) {
                // Multiplier parsed from the speed unit preference string; with the default "3.6",
                // a distance of 1000 over 200 s gives 1000/200*3.6 = 18.0.
                double multiplication =Double.valueOf(AvgSpeedApplication.preferences.getString("baseSpeedUnit", "3.6"));
                // Milliseconds to seconds; dividing by 1000.0 keeps the result floating point, so
                // 1500 ms becomes 1.5 and not 1.
                double currentTime = (times.get(index) - times.get(0))/1000.0;
                double averageSpeed = distance / currentTime * multiplication;
                // Rounded half-up to one decimal, so 18.25 shows as 18.3.
                trackingAvg.setText(String.valueOf(SpeedCalculator.round(averageSpeed, 1, BigDecimal.ROUND_HALF_UP)));
            }else{
                trackingAvg.setText("");

            }
            // Speed recorded with the sample itself, not derived from the path.
            trackingSpeed.setText(String.valueOf(SpeedCalculator.toSpeedUnit(speeds.get(index))));
            trackingTime.setText(AppVersion.formatTimestamp(times.get(index)));
        }
    }
    /**
     * Moves the marker to point progress and pans the map only when that point is outside the
     * current view.
     */
    private void refreshPosition(int progress){
        GeoPoint geo=points.get(progress);
        if(!mMap.getBoundingBox(0).contains(geo)){
            mMap.animator().animateTo(geo);
        }
        // Removing the previous marker first keeps exactly one on the map; a new marker is built
        // from the drawable on every call.
        if(marker!=null)
            mMap.layers().remove(marker);
        marker=LocationMarker.create(AndroidGraphics.drawableToBitmap(getResources(), R.drawable.location_marker_red),mMap);
        marker.showPoint(geo);
        mMap.layers().add(marker);
        mMap.updateMap(true);
        mMap.render();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.buttonLocation).setVisibility(View.GONE);
        trackingAvg=(TextView)findViewById(R.id.tdTrackingAvg);
        trackingSpeed=(TextView)findViewById(R.id.tdTrackingSpeed);
        trackingTime=(TextView)findViewById(R.id.tdTrackingTime);
        trackingDistance=(TextView)findViewById(R.id.tdTrackingDistance);
        LinearLayout dragView=(LinearLayout)findViewById(R.id.dragView);
        // Switches the flipper to the tracking layout that holds the fields looked up above.
        mViewFlipper.setDisplayedChild(MapDisplayLayout.MAP_TRACKING_DISPLAY.getId());
        // darkOrLightMode defaults to true; only false applies the dark palette: black
        // backgrounds, dark gray title frames, gray titles and orange values.
        if(!AvgSpeedApplication.preferences.getBoolean("darkOrLightMode",true)) {
            int bgColor= ResourcesCompat.getColor(getResources(), R.color.black, null);
            int frameColor= ResourcesCompat.getColor(getResources(), R.color.dark_gray, null);
            int themeColor = ResourcesCompat.getColor(getResources(), android.R.color.darker_gray, null);
            int valueColor = ResourcesCompat.getColor(getResources(), R.color.holo_orange_dark, null);
            dragView.setBackgroundColor(bgColor);
            findViewById(R.id.trackingDisplay).setBackgroundColor(bgColor);
            ((TextView) findViewById(R.id.tdTrackingAvgTitle)).setTextColor(themeColor);
            trackingAvg.setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdTrackingSpeedTitle)).setTextColor(themeColor);
            trackingSpeed.setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdTrackingUnitTitle)).setTextColor(valueColor);
            trackingTime.setTextColor(valueColor);
            trackingDistance.setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdTrackingDistanceUnitTitle)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdElapsedTimeValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdDistanceValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdMaxSpeedValue)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdAvgSpeedVale)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdMaxAltitudeVale)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdMinAltitudeVale)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdMaxSpeedUnit)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdAvgSpeedUnit)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdDistanceUnit)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdMaxAltitudeUnit)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdMinAltitudeUnit)).setTextColor(valueColor);
            ((TextView) findViewById(R.id.tdElapsedTimeTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.tdDistanceTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.tdMaxSpeedTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.tdAvgSpeedTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.tdMaxAltitudeTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.tdMinAltitudeTitle)).setTextColor(themeColor);
            ((TextView) findViewById(R.id.tdElapsedTimeTitle)).setBackgroundColor(frameColor);
            ((TextView) findViewById(R.id.tdDistanceTitle)).setBackgroundColor(frameColor);
            ((TextView) findViewById(R.id.tdMaxSpeedTitle)).setBackgroundColor(frameColor);
            ((TextView) findViewById(R.id.tdAvgSpeedTitle)).setBackgroundColor(frameColor);
            ((TextView) findViewById(R.id.tdMaxAltitudeTitle)).setBackgroundColor(frameColor);
            ((TextView) findViewById(R.id.tdMinAltitudeTitle)).setBackgroundColor(frameColor);
            findViewById(R.id.tdElapsedTimeFrame).setBackgroundColor(bgColor);
            findViewById(R.id.tdDistanceFrame).setBackgroundColor(bgColor);
            findViewById(R.id.tdSpeedFrame).setBackgroundColor(bgColor);
            findViewById(R.id.tdMaxAltitudeFrame).setBackgroundColor(bgColor);
        }
        id=getIntent().getIntExtra("id",-1);
        // The start flag is read and then cleared on the activity's own intent, so a later
        // onCreate with that intent, as after recreation, does not save the start position again.
        boolean reset=getIntent().getBooleanExtra("start",false);
        getIntent().putExtra("start",false);
        MeasurementDatabase database=MeasurementDatabase.getInstance(this);
        // Decodes the stored route string into a map keyed "points", "times" and "speeds"; the
        // casts below need those values to be LinkedList instances.
        Map<String,Object> maps=GeoUtils.parseTrackMap(database.getMeasurement(id).getEncodedRoute());
        points=(LinkedList<GeoPoint>)maps.get("points");
        times=(LinkedList<Long>)maps.get("times");
        speeds=(LinkedList<Float>)maps.get("speeds");
        // With no points, the path, marker and replay fields are left unset.
        if(points.size()>0) {
            if (reset){
                SharedPreferences.Editor editor = getSharedPreferences("MapActivity", Context.MODE_PRIVATE).edit();
                MapPreferences map=new MapPreferences(MapPositionKey.class.getName(),this);
                // Saves the first point at scale 1<<14 (16384) through MapPreferences under the
                // MapPositionKey class name.
                map.save(new MapPosition(points.get(0).getLatitude(),points.get(0).getLongitude(),1<<14));
                editor.commit();

            }
            initPath(points);
            // Position and fields start at index 0 to match the seek bar's initial progress.
            refreshPosition(0);
            refreshDisplay(0);
        }
        SeekBar seekBar=(SeekBar)findViewById(R.id.tdTrackingControll);
        seekBar.setVisibility(View.VISIBLE);
        // Max is size-1 so each progress value is a point index; a route of 10 points gives 0 to
        // 9.
        seekBar.setMax(points.size()-1);
        seekBar.setProgress(0);
        // fromUser is ignored, so changes made in code also move the marker and update the fields.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                refreshPosition(progress);
                refreshDisplay(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Statistics for the whole measurement fill the summary fields; they don't depend on the
        // seek bar position.
        refreshValue(MeasurementDatabase.getInstance(this).getMeasurementStatistics(id));
        refreshUnit();
        // The panel opens anchored, with a height of 65.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        mLayout.setPanelHeight(65);
    }

    /**
     * Looks up the labels for the current speed and distance units from parallel value and label
     * arrays and writes them to the unit fields of both the summary and the replay fields.
     */
    public void refreshUnit(){
        String speedLabel=SpeedCalculator.getSpeedUnitLabel(getResources().getStringArray(R.array.speedUnitValues),getResources().getStringArray(R.array.speedUnitArray));
        String distanceLabel=SpeedCalculator.getDistanceLabel(getResources().getStringArray(R.array.distanceUnitValues),getResources().getStringArray(R.array.distanceUnitArray));
        ((TextView)findViewById(R.id.tdMaxSpeedUnit)).setText(speedLabel);
        ((TextView)findViewById(R.id.tdAvgSpeedUnit)).setText(speedLabel);
        ((TextView)findViewById(R.id.tdDistanceUnit)).setText(distanceLabel);
        ((TextView)findViewById(R.id.tdTrackingUnitTitle)).setText(speedLabel);
        ((TextView)findViewById(R.id.tdTrackingDistanceUnitTitle)).setText(distanceLabel);
    }

    /**
     * method, parsed from "calculatingMethod" with default "1", picks which time the measurement
     * reports; the same time feeds elapsed time, distance and average speed, so all three are
     * computed from it. Altitudes are rounded to one decimal.
     */
    public void refreshValue(LocationInfo info) {
        int method=Integer.valueOf(AvgSpeedApplication.preferences.getString("calculatingMethod","1"));
        ((TextView)findViewById(R.id.tdElapsedTimeValue)).setText(SpeedCalculator.formatTime(info.getTimeForMethod(method)));
        ((TextView)findViewById(R.id.tdDistanceValue)).setText(String.valueOf(SpeedCalculator.calculateDistance(info.getTimeForMethod(method),info.getAverageSpeed(),info.getDistance())));
        ((TextView)findViewById(R.id.tdMaxSpeedValue)).setText(String.valueOf(SpeedCalculator.toSpeedUnitKmh(info.getMaxSpeed())));
        ((TextView)findViewById(R.id.tdAvgSpeedVale)).setText(String.valueOf(SpeedCalculator.calculateSpeed(info.getTimeForMethod(method), info.getAverageSpeed(), info.getDistance())));
        ((TextView)findViewById(R.id.tdMaxAltitudeVale)).setText(String.valueOf(SpeedCalculator.roundOneDecimal(info.getMaxAltitude())));
        ((TextView)findViewById(R.id.tdMinAltitudeVale)).setText(String.valueOf(SpeedCalculator.roundOneDecimal(info.getMinAltitude())));
    }



}
