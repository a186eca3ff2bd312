/*
 * Shows one trip's speed over time as a line chart, with a running average drawn as a shaded area
 * behind it. onCreate shows a progress dialog that cannot be cancelled, reads the trip id from the
 * intent and starts RefreshTask. RefreshTask loads the trip and its statistics from
 * MeasurementDatabase, decodes the route into index-aligned lists of points, times and speeds, and
 * passes them to generateSpeedData. That method builds the chart model in the shared data field on
 * the background thread, then posts it to the chart on the UI thread, after which onPostExecute
 * dismisses the dialog. Every speed is plotted multiplied by ten, so one Y unit is a tenth of the
 * display speed unit.
 */
package hu.velnetra.avgspeed.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.LocationInfo;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.SpeedCalculator;
import hu.velnetra.avgspeed.database.Trip;
import hu.velnetra.avgspeed.util.GeoUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.oscim.core.GeoPoint;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class StatisticsActivity extends Activity {

    private ProgressDialog progressDialog;
    private Integer id;
    private LineChartView chart;
    /**
     * Built on the background thread by generateSpeedData and read by the runnable it posts to the
     * UI thread; each call replaces it.
     */
    private LineChartData data;

    /**
     * Uses the 24-hour "HH" pattern, so 13:05 and 01:05 get different labels.
     */
    private String formatDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(new Date(date));
    }

    /**
     * Undoes the times-ten scale of chart values, so axis value 183 is labelled 18.3.
     */
    private String formatSpeed(float value) {
        return Double.valueOf(value/10.0).toString();
    }

    /**
     * values, dates and points must be index-aligned and non-empty, because Collections.max and
     * dates.get(0) throw on an empty list. X positions are whole seconds since the first sample.
     */
    private void generateSpeedData(List<Float> values, List<Long> dates, List<GeoPoint> points, String title, double averageSpeed) {
        float maxY = Collections.max(values);
        maxY = (float)(SpeedCalculator.toSpeedUnit(maxY)*10);
        // Adds ten display units of headroom above the fastest sample; for example, a top speed of
        // 8.3 becomes 83 + 100 = 183 tenths.
        maxY += 100;

        long d0 = dates.get(0);
        List<Long> diffs = new LinkedList<>();
        for (Long i : dates) {
            // Integer division truncates to whole seconds, so samples less than a second apart
            // share one X position.
            diffs.add((i-d0)/1000);
        }

        //AXES, LINES
        List<Line> lines = new ArrayList<>();
        data = new LineChartData(lines);

        List<AxisValue> axisValuesX = new ArrayList<>();
        for (int i = 0; i < dates.size(); i++) {
            axisValuesX.add(new AxisValue(diffs.get(i)).setLabel(formatDate(dates.get(i))));
        }

        Axis axisX = new Axis(axisValuesX);
        axisX.setName(title);
        axisX.setTextColor(ContextCompat.getColor(this, R.color.holo_blue_dark));
        axisX.setMaxLabelChars(10);
        axisX.setHasLines(true);
        axisX.setInside(false);
        data.setAxisXBottom(axisX);

        //AVG
        int denom = 50; //points for the average
        // Aims at roughly 50 average points. With 120 samples nth is 2 and the loop visits i = 2,
        // 5, 8, and so on. With fewer than 50 samples nth is 0 and every sample is visited.
        int nth = values.size() / denom;
        List<PointValue> valuesAvg = new ArrayList<>();
        valuesAvg.add(new PointValue(diffs.get(0), (float)(SpeedCalculator.toSpeedUnit(values.get(0))*10)));
        for (int i = nth; i < values.size();i = i + nth + 1) {
            if (dates.get(i) > dates.get(0)) {
                // The average up to sample i is the path length over points 0 to i, divided by
                // elapsed seconds and multiplied by the baseSpeedUnit preference (default 3.6). It
                // is rounded half-up to one decimal, then scaled by ten like the other chart
                // values.
                double pathLength = GeoUtils.pathLength(points.subList(0, i + 1));
                double coeff = Double.valueOf(AvgSpeedApplication.preferences.getString("baseSpeedUnit", "3.6"));
                // A sample with the same timestamp as the first is skipped above, so the elapsed
                // time is never zero here.
                double res = SpeedCalculator.round((pathLength/((dates.get(i)-dates.get(0))/1000.0)*coeff), 1, BigDecimal.ROUND_HALF_UP);
                valuesAvg.add(new PointValue(diffs.get(i), (float)(res*10)));
            }
        }
        // The last average point comes from the stored average speed rather than from the path, so
        // it matches the summary figure.
        valuesAvg.add(new PointValue(diffs.get(diffs.size()-1), (float)(SpeedCalculator.toSpeedUnitValue(averageSpeed)*10)));

        // No points, a fill and zero stroke width make the average render as a shaded area rather
        // than a line.
        Line lineAvg = new Line(valuesAvg);
        lineAvg.setColor(ContextCompat.getColor(this, R.color.holo_blue_dark));
        lineAvg.setHasPoints(false);
        lineAvg.setFilled(true);
        lineAvg.setStrokeWidth(0);
        lines.add(lineAvg);

        //SPEED
        List<PointValue> valuesSpeed = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            double speed = SpeedCalculator.toSpeedUnit(values.get(i))*10;
            valuesSpeed.add(new PointValue(diffs.get(i), (float)speed));
        }
        Line lineSpeed = new Line(valuesSpeed);
        lineSpeed.setColor(ContextCompat.getColor(this, R.color.holo_orange_dark));
        lineSpeed.setHasPoints(false);
        lineSpeed.setFilled(false);
        lineSpeed.setStrokeWidth(2);
        lines.add(lineSpeed);

        //Y Axes
        List<AxisValue> axisValuesY = new ArrayList<>();
        // Adds one axis value per tenth of a unit, from 0 up to just below maxY; for maxY 183 that
        // gives 183 values labelled 0.0 to 18.2.
        for (float i = 0; i < maxY; i++) {
            axisValuesY.add(new AxisValue(i).setLabel(formatSpeed(i)));
        }

        String speedLabel = SpeedCalculator.getSpeedUnitLabel(getResources().getStringArray(R.array.speedUnitValues), getResources().getStringArray(R.array.speedUnitArray));
        Axis axisYLeft = new Axis(axisValuesY);
        axisYLeft.setName(getResources().getString(R.string.title_spd) + " " + speedLabel);
        axisYLeft.setMaxLabelChars(3);
        axisYLeft.setTextColor(ContextCompat.getColor(this, R.color.holo_orange_dark));
        axisYLeft.setInside(true);
        data.setAxisYLeft(axisYLeft);

        // The right axis reuses the same values, so the speed line and the average share one
        // scale.
        Axis axisYRight = new Axis(axisValuesY);
        axisYRight.setName(getResources().getString(R.string.title_avg) + " " + speedLabel);
        axisYRight.setMaxLabelChars(3);
        axisYRight.setTextColor(ContextCompat.getColor(this, R.color.holo_blue_dark));
        axisYRight.setInside(true);
        data.setAxisYRight(axisYRight);

        // The chart is a view, so it is only touched on the UI thread
        final float top = maxY;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chart.setLineChartData(data);

                Viewport v = chart.getMaximumViewport();
                // Keeps the horizontal extent the chart computed but fixes the vertical range to 0
                // through maxY. Setting both the maximum and the current viewport makes the chart
                // open fully zoomed out.
                v.set(v.left, top, v.right, 0);
                chart.setMaximumViewport(v);
                chart.setCurrentViewport(v);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.pleaseWait));
        progressDialog.setCancelable(false);
        // Because it cannot be cancelled, the dialog stays up until RefreshTask's onPostExecute
        // dismisses it.
        progressDialog.show();
        chart = (LineChartView) findViewById(R.id.chart);

        id = getIntent().getIntExtra("id", -1);
        new RefreshTask().execute(this);
    }

    /**
     * Loads the trip and builds the chart data off the UI thread; the chart itself is set on the
     * UI thread.
     */
    public class RefreshTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            Context context = (Context)params[0];
            Trip trip = MeasurementDatabase.getInstance(context).getMeasurement(id);
            LocationInfo info = MeasurementDatabase.getInstance(context).getMeasurementStatistics(id);
            // The decoded map must hold LinkedLists under the keys points, times and speeds;
            // otherwise the casts below throw ClassCastException.
            Map<String, Object> map = GeoUtils.parseTrackMap(trip.getEncodedRoute());
            LinkedList<GeoPoint> points = (LinkedList<GeoPoint>)map.get("points");
            LinkedList<Long> timestamps = (LinkedList<Long>)map.get("times");
            LinkedList<Float> speeds = (LinkedList<Float>)map.get("speeds");
            // Runs generateSpeedData on the background thread; the method posts its own chart
            // update to the UI thread.
            generateSpeedData(speeds, timestamps, points, trip.getName(), info.getAverageSpeed());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute already runs on the UI thread, so this wrapper only defers the dismiss.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }
}
