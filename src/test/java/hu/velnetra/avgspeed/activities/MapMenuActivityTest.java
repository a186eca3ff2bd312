/*
 * Exercises the map screen through preferences and taps: set() writes the preferences the activity
 * reads when built, open() builds and idles it, and assertions inspect the map's layers by class,
 * its position and the toasts each button shows. Fixes come from the real LocationService through
 * simulate() or are handed to the activity directly, while saved trips reach the map through
 * LayerSettingsActivity, whose result is fed back with receiveResult. Preferences are set before
 * open(), since a source change made while the map is stopped restarts the activity rather than
 * reshaping it.
 */
package hu.velnetra.avgspeed.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import hu.velnetra.avgspeed.AppTestCase;
import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.LocationInfo;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.TrackPoint;
import hu.velnetra.avgspeed.database.Trip;
import hu.velnetra.avgspeed.events.TrackingState;
import hu.velnetra.avgspeed.map.LayerSettingsActivity;
import hu.velnetra.avgspeed.services.LocationService;
import hu.velnetra.avgspeed.util.GeoUtils;
import hu.velnetra.mapview.layers.ScaleBarLayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.PathLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.buildings.S3DBTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen as the side menu opens it. OpenGL never draws here, so the map's layers, position
 * and modes are checked instead of pixels; VTM only prepares its first frame (the next one waits
 * for the renderer), so animations keep their end position and tiles are never drawn.
 */
public class MapMenuActivityTest extends AppTestCase {

    /**
     * With no mapSourceKey the base map is a single OpenStreetMap bitmap layer with one label
     * layer, and scaleOnKey adds the scale bar.
     */
    @Test
    public void withoutASourceTheMapShowsOpenStreetMapWithLabelsAndScale() {
        set("scaleOnKey", true);
        MapMenuActivity activity = open();
        List<BitmapTileLayer> bitmaps = layers(activity, BitmapTileLayer.class);
        assertEquals(1, bitmaps.size());
        assertTrue(url(bitmaps.get(0)).contains("tile.openstreetmap.org"));
        assertEquals(1, layers(activity, LabelLayer.class).size());
        assertEquals(1, layers(activity, ScaleBarLayer.class).size());
    }

    @Test
    public void aReadableMapFileIsTheBaseMapWithoutAndWithTheOfflineChoice() throws Exception {
        set("fileChooser", mapFile().getPath());
        set("buildingOnKey", true);
        // Both no source and the explicit offline choice take the readable file as a vector base,
        // so no bitmap layer is added, and buildingOnKey adds one building layer.
        for (String source : new String[]{null, "OFFLINE"}) {
            set("mapSourceKey", source);
            MapMenuActivity activity = open();
            assertTrue(layers(activity, VectorTileLayer.class).get(0).getTileSource() instanceof MapFileTileSource);
            assertTrue(layers(activity, BitmapTileLayer.class).isEmpty());
            assertEquals(1, layers(activity, BuildingLayer.class).size());
            assertEquals(1, layers(activity, LabelLayer.class).size());
        }
    }

    @Test
    public void eachSourceAndOptionBuildsItsLayersAndAChangeRestartsTheMap() {
        set("mapSourceKey", "OSCIM");
        set("buildingOnKey", true);
        set("poiOnKey", true);
        set("darkOrLightMode", false);
        // OSCIM gives vector tiles with S3DB buildings and labels; scaleOnKey is not set in this
        // test, so no scale bar appears.
        ActivityController<MapMenuActivity> controller = Robolectric.buildActivity(MapMenuActivity.class).setup();
        MapMenuActivity oscim = controller.get();
        assertTrue(layers(oscim, BitmapTileLayer.class).isEmpty());
        assertTrue(layers(oscim, VectorTileLayer.class).get(0).getTileSource() instanceof OSciMap4TileSource);
        assertEquals(1, layers(oscim, S3DBTileLayer.class).size());
        assertEquals(1, layers(oscim, LabelLayer.class).size());
        assertTrue(layers(oscim, ScaleBarLayer.class).isEmpty());

        // the settings screen changes the source while the map is stopped
        controller.pause().stop();
        set("mapSourceKey", "ARCGIS");
        // Starting again after the source changed finishes this activity and starts a new
        // MapMenuActivity instead of rebuilding the layers in place.
        controller.start();
        assertTrue(oscim.isFinishing());
        assertEquals(MapMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        set("buildingOnKey", false);
        set("labelOnKey", false);
        // The ARCGIS source is a bitmap layer; with labels off there is no label layer, and no
        // vector layer either.
        MapMenuActivity arcgis = open();
        assertTrue(url(layers(arcgis, BitmapTileLayer.class).get(0)).contains("arcgisonline.com"));
        assertTrue(layers(arcgis, VectorTileLayer.class).isEmpty());
        assertTrue(layers(arcgis, LabelLayer.class).isEmpty());

        set("mapSourceKey", "MAPINK");
        set("labelOnKey", true);
        set("darkOrLightMode", true);
        // MAPINK in dark mode also takes tiles from the OpenStreetMap tile server, and labels
        // return with labelOnKey.
        MapMenuActivity mapink = open();
        assertTrue(url(layers(mapink, BitmapTileLayer.class).get(0)).contains("tile.openstreetmap.org"));
        assertEquals(1, layers(mapink, LabelLayer.class).size());
    }

    @Test
    public void positionTiltAndCompassModeAreKeptAcrossPauseAndResume() {
        ActivityController<MapMenuActivity> controller = Robolectric.buildActivity(MapMenuActivity.class).setup();
        MapMenuActivity activity = controller.get();
        // A scale of 1 << 12 = 4096 is zoom level 12, which the reopened map must report.
        map(activity).setMapPosition(47.5, 19.05, 1 << 12); // where the user panned and zoomed to
        // The compass button cycles off, 2D, 3D; 3D tilts the map to 60°.
        click(activity, R.id.compass, R.string.compass_2d);
        click(activity, R.id.compass, R.string.compass_3d);
        // After destroy the values below survive only if the activity stored them while pausing or
        // stopping.
        controller.pause().stop().destroy();

        MapMenuActivity reopened = open();
        MapPosition position = map(reopened).getMapPosition();
        assertEquals(47.5, position.getLatitude(), 1e-6);
        assertEquals(19.05, position.getLongitude(), 1e-6);
        assertEquals(12, position.getZoomLevel());
        assertEquals(60f, position.getTilt(), 0.01f);
        // From 3D the next tap turns the compass off and levels the map.
        click(reopened, R.id.compass, R.string.compass_off);
        assertEquals(0f, map(reopened).getMapPosition().getTilt(), 0.01f);
    }

    @Test
    public void compassAndLocationButtonsCycleAndTurnEachOtherOff() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The shadow sensor manager has no sensors until one is added; the orientation sensor's
        // first value is taken as the heading.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(orientation);
        Robolectric.setupService(LocationService.class);
        MapMenuActivity activity = open();
        click(activity, R.id.compass, R.string.compass_2d);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{90f, 0f, 0f}).build());
        // A heading of 90° turns the map to bearing −90.
        assertEquals(-90f, map(activity).getMapPosition().getBearing(), 0.01f);

        // Without the location permission the tap shows no toast and requests it with request code
        // 1.
        click(activity, R.id.buttonLocation, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand, since nothing answers the permission request; with no
        // fix known yet the grant shows location_no.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(app.getString(R.string.location_no), ShadowToast.getTextOfLatestToast());

        // the service, listening again after the grant, hands the fix to the map
        simulate(at(1000, 1.0));
        // After a fix at latitude 1.0 the button's taps show location_off, then location_follow,
        // then location_drive, which tilts the map to 60°.
        click(activity, R.id.buttonLocation, R.string.location_off);
        // the map heads for the fix; no frame moves it here, so the start plus the move is the end
        MapPosition start = map(activity).getMapPosition();
        // Mercator y is in projected units; toLatitude turns start plus the animator's move back
        // into degrees.
        assertEquals(1.0, MercatorProjection.toLatitude(start.y + map(activity).animator().getEndPosition().y), 1e-6);
        click(activity, R.id.buttonLocation, R.string.location_follow);
        click(activity, R.id.buttonLocation, R.string.location_drive);
        assertEquals(60f, map(activity).getMapPosition().getTilt(), 0.01f);

        // Tapping the compass while driving shows compass_2d and levels the map; the location tap
        // after it turns the compass off again, so the next compass tap starts over at 2D.
        click(activity, R.id.compass, R.string.compass_2d);
        assertEquals(0f, map(activity).getMapPosition().getTilt(), 0.01f);
        click(activity, R.id.buttonLocation, R.string.location_off);
        click(activity, R.id.compass, R.string.compass_2d);
    }

    @Test
    public void aPermissionAnswerSaysWhyOrShowsTheKnownLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupService(LocationService.class);
        MapMenuActivity activity = open();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A refusal explains why the permission is needed, as two messages joined by a newline.
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.requestPermissionMgs) + "\n" + app.getString(R.string.locationPermissionMgs),
                ShadowToast.getTextOfLatestToast());

        simulate(at(1000, 1.0));
        click(activity, R.id.compass, R.string.compass_2d);
        // With a fix known and the compass on, a grant shows location_off and switches the compass
        // off.
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.location_off), ShadowToast.getTextOfLatestToast());
        // location is on, so the compass was turned off and the next taps move both on
        click(activity, R.id.compass, R.string.compass_2d);
        click(activity, R.id.buttonLocation, R.string.location_off);
    }

    @Test
    public void panelShowsLiveFiguresByItsState() {
        set("mapDisplayOnKey", true);
        set("planedDistance", "20");
        set("planedAverageSpeed", "30");
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupService(LocationService.class);
        MapMenuActivity activity = open();
        // While the panel is collapsed, speed, average and elapsed time fill in but distance stays
        // empty; fixes 10 s and 0.0009° of latitude (about 100 m) apart give 36.0 km/h, the same
        // as their own 10 m/s.
        sendState(TrackingState.STARTED);
        simulate(at(1000, 47.5));
        simulate(at(11000, 47.5009));
        assertEquals("36.0", text(activity, R.id.dSpeedValue));
        assertEquals("36.0", text(activity, R.id.dAvgSpeedValue));
        assertEquals("00:00:10", text(activity, R.id.dElapsedTimeValue));
        assertEquals("", text(activity, R.id.dDistanceValue));

        // Expanded, the panel adds distance and the planned figures: after a third fix 0.2 km
        // covered leaves 20 − 0.2 = 19.8 km, and elapsed time is 21000 − 1000 ms = 20 s.
        slide(activity, PanelState.EXPANDED);
        simulate(at(21000, 47.5018));
        assertEquals("0.2", text(activity, R.id.dDistanceValue));
        assertEquals("20.0", text(activity, R.id.dTargetDistanceValue));
        assertEquals("30.0", text(activity, R.id.dTargetAvgSpeedValue));
        assertEquals("19.8", text(activity, R.id.dRemainingDistanceValue));
        assertEquals("00:00:20", text(activity, R.id.dElapsedTimeValue));
    }

    @Test
    public void trackedPathIsDrawnFromTheServiceAndGrows() {
        set("trackedPathOnKey", true);
        set("tracking", true);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupService(LocationService.class);
        // Both fixes arrive before the screen opens, so the two-point path comes from what the
        // service already holds, and a later fix extends that same layer.
        sendState(TrackingState.STARTED);
        simulate(at(1000, 47.5));
        simulate(at(11000, 47.5009));
        MapMenuActivity activity = open();
        List<PathLayer> paths = layers(activity, PathLayer.class);
        assertEquals(1, paths.size());
        assertEquals(2, paths.get(0).getPoints().size());
        simulate(at(21000, 47.5018));
        assertEquals(3, paths.get(0).getPoints().size());
        assertEquals(47.5018, paths.get(0).getPoints().get(2).getLatitude(), 1e-6);
    }

    @Test
    public void checkedTripsAreDrawnAndUncheckedOnesRemoved() {
        long id = saveTrip();
        MapMenuActivity activity = open();
        // Saved trips are not drawn until they are checked in the layer settings.
        assertTrue(layers(activity, PathLayer.class).isEmpty());
        Intent request = openLayers(activity);
        LayerSettingsActivity settings = Robolectric.buildActivity(LayerSettingsActivity.class, request).setup().get();
        PreferenceCategory category = trips(settings);
        // Only the trip with a route is offered, keyed "layer_" plus its row id.
        assertEquals(1, category.getPreferenceCount());
        assertEquals("Morning", category.getPreference(0).getTitle());
        assertEquals("layer_" + id, category.getPreference(0).getKey());

        ((CheckBoxPreference) category.getPreference(0)).setChecked(true);
        idle();
        // The check takes effect only when the map receives the settings screen's result; the
        // drawn path's second point is the saved 47.501.
        shadowOf(activity).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        List<PathLayer> paths = layers(activity, PathLayer.class);
        assertEquals(1, paths.size());
        assertEquals(47.501, paths.get(0).getPoints().get(1).getLatitude(), 1e-6);

        ((CheckBoxPreference) trips(settings).getPreference(0)).setChecked(false);
        // Unchecking and returning the result again removes the layer.
        idle();
        shadowOf(activity).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(layers(activity, PathLayer.class).isEmpty());
    }

    @Test
    public void aTripCheckedWhileTheMapFileIsMissingLeavesTheMapOpen() {
        saveTrip();
        set("mapSourceKey", "OFFLINE");
        set("fileChooser", new File(app.getFilesDir(), "missing.map").getPath());
        MapMenuActivity activity = open();
        // The offline source with a missing file shows a toast and builds no base layer at all.
        assertEquals(app.getString(R.string.map_mot_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(layers(activity, VectorTileLayer.class).isEmpty());
        assertTrue(layers(activity, BitmapTileLayer.class).isEmpty());
        // a fix from the service finds no location layer to move
        activity.onMessageEvent(at(1000, 47.5));

        Intent request = openLayers(activity);
        LayerSettingsActivity settings = Robolectric.buildActivity(LayerSettingsActivity.class, request).setup().get();
        ((CheckBoxPreference) trips(settings).getPreference(0)).setChecked(true);
        idle();
        shadowOf(activity).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // The activity handles both the fix and the checked trip without a location layer, and no
        // path layer is added.
        assertTrue(layers(activity, PathLayer.class).isEmpty());
    }

    // --- helpers ---

    private static MapMenuActivity open() {
        // idle runs what the activity posted to the main looper during setup, so layers and toasts
        // exist when the test reads them.
        MapMenuActivity activity = Robolectric.buildActivity(MapMenuActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String url(BitmapTileLayer layer) {
        return ((UrlTileSource) layer.getTileSource()).getUrl().toString();
    }

    /**
     * Any non-Boolean goes through putString; a null string removes the key, which is how the
     * map-file test tries having no source.
     */
    private static void set(String key, Object value) {
        if (value instanceof Boolean)
            AvgSpeedApplication.preferences.edit().putBoolean(key, (Boolean) value).commit();
        else
            AvgSpeedApplication.preferences.edit().putString(key, (String) value).commit();
    }

    /**
     * A null toast only clicks; otherwise the latest toast must equal that string.
     */
    private void click(Activity activity, int button, Integer toast) {
        activity.findViewById(button).performClick();
        if (toast != null)
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every fix is on longitude 19.0 at 10 m/s with 4 m accuracy and altitude 100, so only time
     * and latitude vary.
     */
    private static Location at(long time, double latitude) {
        return fix(time, latitude, 19.0, 10f, 4f, 100);
    }

    /** Slides the panel as the user does; the slide settles over drawn frames. */
    private static void slide(Activity activity, PanelState state) {
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        panel.setPanelState(state);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Up to 100 frames of 16 ms, about 1.6 s of looper time, stopping early once the panel
        // reaches the state; the assertion fails if it never settles.
        for (int frame = 0; frame < 100 && panel.getPanelState() != state; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertEquals(state, panel.getPanelState());
    }

    /** A stopped measurement with a route, saved as the service saves it, and one without. */
    private long saveTrip() {
        // Both rows share the same stats; the first gets a two-point track through
        // updateMeasurement and the second none, so only the first is offered as a layer.
        MeasurementDatabase db = MeasurementDatabase.getInstance(app);
        LocationInfo stats = new LocationInfo(false, TrackingState.STOPED, 0, 60000, 100, 5, 0, 0, 0, 0, 4, 60000);
        long id = db.insertNamedMeasurement("Morning", 1000, stats);
        db.updateMeasurement(new Trip(id, "Morning", 3, "#FF0000", GeoUtils.encodeTrack(Arrays.asList(
                new TrackPoint(19.0, 47.5, 1000, 5), new TrackPoint(19.001, 47.501, 2000, 5)))));
        db.insertNamedMeasurement("No route", 2000, stats);
        return id;
    }

    /** Taps the layer button (bound to onLayerClick in the layout, after the location button). */
    private static Intent openLayers(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.buttonLocation).getParent()).getChildAt(3).performClick();
        // The request stays recorded on the activity, so receiveResult can answer it later.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LayerSettingsActivity.class.getName(), request.getComponent().getClassName());
        return request;
    }

    private static PreferenceCategory trips(Activity settings) {
        // The settings screen's fragment sits in android.R.id.content, and its trips category is
        // found by key.
        return (PreferenceCategory) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("categoryLayersKey");
    }

    /** The smallest map file VTM opens: a header for one zoom interval over a small box. */
    private File mapFile() throws Exception {
        // The puts fill 96 of the 106 bytes; array() returns the whole backing array, so the
        // unwritten rest stays zero.
        ByteBuffer b = ByteBuffer.allocate(106);
        b.put("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII)).putInt(72).putInt(3).putLong(106)
                .putLong(1500000000000L).putInt(47000000).putInt(19000000).putInt(47100000).putInt(19100000)
                .putShort((short) 256).put((byte) 8).put("Mercator".getBytes(StandardCharsets.US_ASCII))
                .put((byte) 0).putShort((short) 0).putShort((short) 0)
                .put((byte) 1).put((byte) 14).put((byte) 0).put((byte) 21).putLong(96).putLong(10);
        File file = new File(app.getFilesDir(), "area.map");
        Files.write(file.toPath(), b.array());
        return file;
    }
}
