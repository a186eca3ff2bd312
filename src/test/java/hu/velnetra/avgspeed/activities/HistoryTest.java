/*
 * Drives the history screen over measurements recorded through the real LocationService: record()
 * sets tracking and feeds one-second fixes between STARTED and STOPED broadcasts, then
 * openHistory() builds the list. Each test reads rows by position, clicks their buttons and checks
 * toasts, the database and the activity a tap starts: the edit dialog, KML export to external
 * storage, a map replay and a statistics chart. The shared clock keeps measurements apart, so each
 * later one is newer and listed above the earlier ones.
 */
package hu.velnetra.avgspeed.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import hu.velnetra.avgspeed.AppTestCase;
import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.Trip;
import hu.velnetra.avgspeed.events.TrackingState;
import hu.velnetra.avgspeed.services.LocationService;
import hu.velnetra.avgspeed.util.SettingsBackup;
import hu.velnetra.compass.marker.LocationMarker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestCase {

    /**
     * Fix times start here rather than at the wall clock; the measurement's saved date still
     * follows the wall clock, which is why the listed date is bounded by System.currentTimeMillis.
     */
    private static final long T0 = 1_700_000_000_000L;
    /** Degrees of latitude per metre on VTM's sphere, so replayed path lengths come out round. */
    private static final double DEGREE_PER_METRE = 1 / 111_319.49;

    /**
     * Advances one second per fix and a further minute after each measurement, so every
     * measurement's fixes come after the previous one's.
     */
    private long clock = T0;
    private HistoryActivity history;
    private ListView list;

    @Before
    public void startService() {
        // The permission is granted before the service is created so it can receive fixes from the
        // start.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupService(LocationService.class);
    }

    /** A measurement through the service: one fix a second northwards at speed m/s, altitude 100 + i. */
    private void record(boolean tracking, float speed, int fixes) {
        // commit applies the value synchronously, before STARTED is sent; with tracking false the
        // measurement keeps its figures but no track, which is what hides edit, KML and statistics
        // on its row.
        AvgSpeedApplication.preferences.edit().putBoolean("tracking", tracking).commit();
        sendState(TrackingState.STARTED);
        for (int i = 0; i < fixes; i++, clock += 1000) {
            // Fix i lies i × speed metres north of the first, so consecutive fixes are speed
            // metres and one second apart: speed 25 over 41 fixes gives 40 × 25 m = 1.0 km at 25
            // m/s = 90 km/h, while the altitude climbs 100, 101, … 140.
            simulate(fix(clock, 47.5 + i * speed * DEGREE_PER_METRE, 19.0, speed, 3f, 100 + i));
        }
        sendState(TrackingState.STOPED);
        // The extra minute keeps each measurement's start distinct from the previous one's end.
        clock += 60_000;
    }

    private void openHistory() {
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        list = history.findViewById(R.id.history_list);
        // The side menu asks for storage
        shadowOf(app).clearNextStartedActivities();
        idle();
    }

    private View row(int position) {
        // The child index equals the item position while the list is not scrolled; these tests
        // hold at most three rows.
        return list.getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int selectorIcon(int position) {
        // Returns the resource id the selector's drawable came from, which tells the blue
        // (selected) icon from the grey (unselected) one.
        return shadowOf(((ImageView) row(position).findViewById(R.id.selector)).getDrawable()).getCreatedFromResId();
    }

    private Intent tap(int position) {
        // getNextStartedActivity pops the next started intent, or returns null when the tap starts
        // nothing, as for a measurement without a track.
        list.performItemClick(row(position), position, 0);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listsMeasurementsNewestFirstAndDeletesTheSelected() throws Exception {
        // Taken before recording so the row's date can be bounded; the minute of slack covers the
        // date format dropping seconds.
        long before = System.currentTimeMillis();
        record(true, 25f, 41);
        record(false, 5f, 3);
        record(true, 10f, 11);
        openHistory();

        // Newest first: row 0 is the last recording (11 fixes at 10 m/s, 10 × 10 m = 0.1 km, 36
        // km/h), row 1 the three fixes at 5 m/s (10 m shows as 0.0 km, 18 km/h), row 2 the first
        // (1.0 km, 90 km/h).
        assertEquals(3, list.getChildCount());
        assertEquals("0.1 km / 36.0 km/h", text(row(0), R.id.data));
        assertEquals("0.0 km / 18.0 km/h", text(row(1), R.id.data));
        assertEquals("1.0 km / 90.0 km/h", text(row(2), R.id.data));
        assertTrue(text(row(2), R.id.name).matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        long shown = new SimpleDateFormat("yyyy.MM.dd HH:mm").parse(text(row(2), R.id.date)).getTime();
        assertTrue(shown > before - 60_000 && shown <= System.currentTimeMillis());
        // The measurement without a track (tracking off) offers no edit, KML or statistics
        assertTrue(shown(row(0), R.id.edit) && shown(row(0), R.id.kml) && shown(row(0), R.id.statistics));
        assertFalse(shown(row(1), R.id.edit) || shown(row(1), R.id.kml) || shown(row(1), R.id.statistics));

        // Selecting all three and then deselecting row 1 leaves rows 0 and 2 to be deleted.
        row(0).findViewById(R.id.selector).performClick();
        row(1).findViewById(R.id.selector).performClick();
        row(2).findViewById(R.id.selector).performClick();
        idle();
        assertEquals(R.drawable.satellite_holo_blue_dark, selectorIcon(1));
        row(1).findViewById(R.id.selector).performClick();
        idle();
        assertEquals(R.drawable.satellite_dark_grey, selectorIcon(1));

        // "Delete selected" under the list
        ((LinearLayout) list.getParent()).getChildAt(1).performClick();
        idle();
        // Only the 5 m/s measurement remains, now at position 0 and still unselected, and the
        // database holds just that one.
        assertEquals(1, list.getChildCount());
        assertEquals("0.0 km / 18.0 km/h", text(row(0), R.id.data));
        assertEquals(R.drawable.satellite_dark_grey, selectorIcon(0));
        assertEquals(1, MeasurementDatabase.getInstance(app).getAllMeasurements().size());
    }

    @Test
    public void editSavesNameColourAndWidthOnlyWhenValid() {
        record(true, 25f, 41);
        openHistory();
        String name = text(row(0), R.id.name);

        // "red" is not a hex colour, so the save is refused with a toast and the recorded name,
        // colour #000000 and width 2 stay; the second call differs only in the colour and is
        // saved.
        edit("Morning ride", "red", "4");
        assertEquals(history.getString(R.string.history_invalid_trip), ShadowToast.getTextOfLatestToast());
        Trip trip = MeasurementDatabase.getInstance(app).getAllMeasurements().get(0);
        assertEquals(name, trip.getName());
        assertEquals("#000000", trip.getColor());
        assertEquals(2, trip.getWidth());

        edit("Morning ride", "#FF8800", "4");
        trip = MeasurementDatabase.getInstance(app).getAllMeasurements().get(0);
        assertEquals("Morning ride", trip.getName());
        assertEquals("#FF8800", trip.getColor());
        assertEquals(4, trip.getWidth());
        assertEquals("Morning ride", text(row(0), R.id.name));
    }

    private void edit(String name, String colour, String width) {
        row(0).findViewById(R.id.edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the name, colour and width fields as its first three children,
        // in that order.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(colour);
        ((EditText) fields.getChildAt(2)).setText(width);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void exportsTheTrackAsKml() throws Exception {
        record(true, 25f, 3);
        openHistory();
        String name = text(row(0), R.id.name);
        // The export lands in an AvgSpeed folder on external storage under the row's name.
        File kml = new File(new File(Environment.getExternalStorageDirectory(), "AvgSpeed"), name + ".kml");

        // Without WRITE_EXTERNAL_STORAGE the tap writes nothing and only shows the permission
        // toast; after the grant the same tap writes the file.
        row(0).findViewById(R.id.kml).performClick();
        assertFalse(kml.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(history.getString(R.string.requestPermissionMgs)));

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(0).findViewById(R.id.kml).performClick();
        assertEquals(history.getString(R.string.saved_kml), ShadowToast.getTextOfLatestToast());
        String written = new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("<name><![CDATA[" + name + "]]></name>"));
        // Colour and width are the trip's recorded values, #000000 and 2, as the edit test shows.
        assertTrue(written.contains("<color>ff000000</color><width>2</width>"));
        // Coordinates are longitude,latitude, one per line; 25 m north is 25 / 111319.49 ≈
        // 0.000224°, so the fixes fall at 47.5, 47.500224… and 47.500449….
        assertTrue(Pattern.compile("<coordinates>\n19.0,47.5\n19.0,47.500224\\d*\n19.0,47.500449\\d*\n</coordinates>").matcher(written).find());
    }

    @Test
    public void exportsARestoredOlderTrackWithoutTimesAsKml() throws Exception {
        // Older versions stored "longitude,latitude;" points; restoring their backup brings them back
        record(true, 25f, 3);
        // Exported rows are JSON objects keyed by column name; DATE 0 makes the copy the oldest,
        // so it is listed second.
        JSONArray backup = MeasurementDatabase.getInstance(app).exportMeasurements();
        backup.getJSONObject(0).put("COORDINATES", "19.0,47.5;19.1,47.6;");
        // an older row, listed below it, whose route is a single point without a separator
        backup.put(new JSONObject(backup.getJSONObject(0).toString()).put("DATE", 0).put("COORDINATES", "19.2,47.7"));
        File file = new File(app.getFilesDir(), "old.json");
        Files.write(file.toPath(), backup.toString().getBytes(StandardCharsets.UTF_8));
        // Afterwards the list holds exactly the two rows from the file, so the recorded
        // measurement is not kept alongside them.
        assertTrue(SettingsBackup.restoreFile(file.getPath()));
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openHistory();
        assertEquals(2, list.getChildCount());
        // Points in the older format carry no times, so the statistics button is hidden, yet KML
        // export still works from the coordinates alone.
        assertFalse(shown(row(0), R.id.statistics));

        row(0).findViewById(R.id.kml).performClick();
        assertEquals(history.getString(R.string.saved_kml), ShadowToast.getTextOfLatestToast());
        File kml = new File(new File(Environment.getExternalStorageDirectory(), "AvgSpeed"), text(row(0), R.id.name) + ".kml");
        assertTrue(new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8).contains("<coordinates>\n19.0,47.5\n19.1,47.6\n</coordinates>"));
    }

    @Test
    public void replaysACompletedRouteOnTheMap() {
        record(false, 5f, 3);
        // The first recording has no track; start is the time of the first fix of the second,
        // tracked recording.
        long start = clock;
        record(true, 25f, 41);
        openHistory();
        // Row 1, without a track, starts nothing; row 0 starts the replay.
        assertNull(tap(1));
        Intent replay = tap(0);
        assertEquals(MapHistoryActivity.class.getName(), replay.getComponent().getClassName());

        MapHistoryActivity activity = Robolectric.buildActivity(MapHistoryActivity.class, replay).setup().get();
        View screen = activity.getWindow().getDecorView();
        Map map = map(activity);
        // The map opens centred on the route's first point.
        assertEquals(47.5, map.getMapPosition().getLatitude(), 1e-6);
        assertEquals(19.0, map.getMapPosition().getLongitude(), 1e-6);
        List<GeoPoint> points = layers(activity, PathLayer.class).get(0).getPoints();
        assertEquals(41, points.size());
        assertEquals(points.get(0), layers(activity, LocationMarker.class).get(0).getItemList().get(0).getPoint());
        // At position 0 the panel shows that fix's 90 km/h speed, no average yet and zero
        // distance.
        assertEquals("90.0", text(screen, R.id.tdTrackingSpeed));
        assertEquals("", text(screen, R.id.tdTrackingAvg));
        assertEquals("0.0", text(screen, R.id.tdTrackingDistance));

        ((SeekBar) activity.findViewById(R.id.tdTrackingControll)).setProgress(40);
        // Moving the seek bar to 40, the last of 41 points, moves the marker there and updates
        // distance (40 × 25 m = 1.0 km), average speed and the time of that fix, start + 40 s.
        assertEquals(points.get(40), layers(activity, LocationMarker.class).get(0).getItemList().get(0).getPoint());
        assertEquals("1.0", text(screen, R.id.tdTrackingDistance));
        assertEquals(90.0, Double.parseDouble(text(screen, R.id.tdTrackingAvg)), 0.1);
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(start + 40_000)), text(screen, R.id.tdTrackingTime));
        // The panel holds the statistics the service stored
        assertEquals("00:00:40", text(screen, R.id.tdElapsedTimeValue));
        assertEquals("1.0", text(screen, R.id.tdDistanceValue));
        assertEquals("90.0", text(screen, R.id.tdMaxSpeedValue));
        assertEquals("90.0", text(screen, R.id.tdAvgSpeedVale));
        // 140 is the highest altitude recorded, 100 + 40.
        assertEquals("140.0", text(screen, R.id.tdMaxAltitudeVale));
        assertEquals("101.0", text(screen, R.id.tdMinAltitudeVale));
    }

    @Test
    public void chartsSpeedAndAverageOverTime() {
        record(true, 25f, 41);
        openHistory();
        row(0).findViewById(R.id.statistics).performClick();
        Intent statistics = shadowOf(app).getNextStartedActivity();

        // The paused executor holds the statistics task's background work until runAll, so the
        // chart can be checked between the background step and the UI update.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, statistics).setup().get();
        executor.runAll();
        // the chart is a view: the trip's data reaches it on the UI thread, not in the background
        assertEquals(1, ((LineChartView) activity.findViewById(R.id.chart)).getLineChartData().getLines().size());
        idle();

        List<Line> lines = ((LineChartView) activity.findViewById(R.id.chart)).getLineChartData().getLines();
        List<PointValue> average = lines.get(0).getValues();
        List<PointValue> speed = lines.get(1).getValues();
        // 41 fixes give 41 speed points at x = 0 … 40 seconds; every fix has the same speed, so
        // every y is equal.
        assertEquals(41, speed.size());
        for (int i = 0; i < speed.size(); i++) {
            assertEquals(i, speed.get(i).getX(), 0);
            assertEquals(900, speed.get(i).getY(), 0);
        }
        assertEquals(0, average.get(0).getX(), 0);
        assertEquals(40, average.get(average.size() - 1).getX(), 0);
        // The average line runs from x 0 to 40 and stays within 5 of the constant speed.
        for (PointValue point : average) {
            assertEquals(900, point.getY(), 5);
        }
    }
}
