/*
 * Robolectric tests of LocationService. State broadcasts start, pause and stop a measurement, and
 * simulated GPS fixes update the LocationInfo it posts on the default EventBus. A stop stores the
 * measurement, with its track and a KML file when those settings are on. A new service restores a
 * paused measurement, and fixes less accurate than the tolerance are left out. The Listener
 * registered in startService keeps the latest LocationInfo, each check reads it right after a fix
 * or state change, and refresh() asks the service to post its figures again.
 */
package hu.velnetra.avgspeed.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import hu.velnetra.avgspeed.AppTestCase;
import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.database.LocationInfo;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.events.ServiceMessage;
import hu.velnetra.avgspeed.events.TrackingState;
import hu.velnetra.avgspeed.history.HistoryItem;
import hu.velnetra.avgspeed.util.KmlExporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationServiceTest extends AppTestCase {

    /** Keeps the last LocationInfo the service posts. */
    public static class Listener {
        /**
         * Set by on() for each LocationInfo posted; null until the first post, and a test clears
         * it to detect later posts.
         */
        public LocationInfo last;

        @Subscribe
        public void on(LocationInfo info) {
            last = info;
        }
    }

    /**
     * One Listener for each test instance; it is registered on the default EventBus only through
     * startService().
     */
    private final Listener listener = new Listener();

    /**
     * create() runs the service's creation without a start command; location is granted before it,
     * and the listener is registered after it, so it receives the posts from then on.
     */
    private ServiceController<LocationService> startService() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create();
        EventBus.getDefault().register(listener);
        return controller;
    }

    // i-th fix going north 0.001 degree (about 111 m) a second
    private void move(int i, float speed, float accuracy, double altitude) {
        // The time is i seconds in ms, so fix i comes 1 s after fix i − 1, and consecutive fixes
        // are about 111.2 m apart.
        simulate(fix(1000L * i, 47.0 + 0.001 * i, 19.0, speed, accuracy, altitude));
    }

    private LocationInfo refresh() {
        // The refresh extra ServiceMessage.LOCATION_DATA asks the service to post its LocationInfo
        // again, and idle() runs the receiver before the listener is read.
        app.sendBroadcast(new Intent("android.intent.action.REFRESH").putExtra("refresh", ServiceMessage.LOCATION_DATA));
        idle();
        return listener.last;
    }

    @Test
    public void stateBroadcastsStartPauseAndStopAMeasurement() {
        startService();
        // Only this app may send the service its broadcasts; one without a state changes nothing
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Every receiver registered on the application is checked.
            assertNotEquals(0, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }
        app.sendBroadcast(new Intent("android.intent.action.STATE"));
        idle();
        sendState(TrackingState.STARTED);
        move(0, 100, 4, 100);
        move(1, 110, 4, 120);
        move(2, 90, 12, 95);

        // Three fixes 1 s apart make two steps of about 111.2 m, 222.4 m and 2000 ms moving; the
        // speeds after the first, 110 and 90, average 100, and the accuracy and altitude are the
        // last fix's.
        LocationInfo info = listener.last;
        assertTrue(info.isGps());
        assertEquals(TrackingState.STARTED, info.getState());
        assertEquals(90f, info.getSpeed(), 0);
        assertEquals(222.4, info.getDistance(), 0.5);
        assertEquals(2000, info.getMovingTime());
        assertEquals(2000, info.getElapsedTime());
        assertEquals(110f, info.getMaxSpeed(), 0);
        assertEquals(95, info.getAltitude(), 0);
        assertEquals(120, info.getMaxAltitude(), 0);
        assertEquals(95, info.getMinAltitude(), 0);
        assertEquals(100, info.getAverageSpeed(), 0.001);
        assertEquals(12f, info.getAccuracy(), 0);

        sendState(TrackingState.PAUSED);
        // A faster, higher fix 111 m further on, sent while paused, changes none of the totals
        // checked.
        move(3, 200, 4, 300);
        info = listener.last;
        assertEquals(TrackingState.PAUSED, info.getState());
        assertEquals(222.4, info.getDistance(), 0.5);
        assertEquals(2000, info.getMovingTime());
        assertEquals(110f, info.getMaxSpeed(), 0);
        assertEquals(120, info.getMaxAltitude(), 0);
        assertEquals(100, info.getAverageSpeed(), 0.001);

        sendState(TrackingState.STOPED);
        info = listener.last;
        assertEquals(TrackingState.STOPED, info.getState());
        assertEquals(0, info.getDistance(), 0);
        assertEquals(0, info.getMovingTime());
    }

    @Test
    public void stopStoresTheMeasurementWithItsTrackAndKml() throws Exception {
        // tracking and saveKml are on; storage is granted only after the service is created, and
        // it is checked when the measurement is stored.
        AvgSpeedApplication.preferences.edit().putBoolean("tracking", true).putBoolean("saveKml", true).commit();
        startService();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sendState(TrackingState.STARTED);
        move(0, 100, 4, 100);
        move(1, 110, 4, 120);
        // Two fixes 1 s apart give a duration of 1000 ms.
        sendState(TrackingState.STOPED);

        List<HistoryItem> rows = MeasurementDatabase.getInstance(app).getMeasurementSummaries();
        assertEquals(1, rows.size());
        HistoryItem row = rows.get(0);
        // The name is the date and the time of day joined by an underscore, and the KML file takes
        // the same name.
        assertTrue(row.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        assertTrue(row.isCompleted());
        assertTrue(row.hasStatistics());
        assertEquals(1000, row.getDurationMillis());
        assertEquals("Track saved as KML", ShadowToast.getTextOfLatestToast());
        String kml = new String(Files.readAllBytes(new File(KmlExporter.getAppFolder(), row.getName() + ".kml").toPath()), StandardCharsets.UTF_8);
        // Coordinates are written as longitude,latitude, one fix per line, in the order of the
        // fixes.
        assertTrue(kml.contains("19.0,47.0\n19.0,47.001\n"));

        // With storage denied, the second measurement is still stored, but the toast asks for the
        // permission instead of reporting the KML.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sendState(TrackingState.STARTED);
        move(2, 100, 4, 100);
        move(3, 110, 4, 120);
        sendState(TrackingState.STOPED);
        assertEquals(2, MeasurementDatabase.getInstance(app).getMeasurementSummaries().size());
        assertEquals("Permission needed.\nAllow storage access to save and read files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausedMeasurementSurvivesARestartOfTheService() {
        // tracking is on, so the restored measurement is stored with its track.
        AvgSpeedApplication.preferences.edit().putBoolean("tracking", true).commit();
        ServiceController<LocationService> first = startService();
        sendState(TrackingState.STARTED);
        move(0, 100, 4, 100);
        move(1, 110, 4, 120);
        move(2, 90, 4, 95);
        // Paused after three fixes; before keeps the figures for the comparison below.
        sendState(TrackingState.PAUSED);
        LocationInfo before = listener.last;
        // After destroy, 10 s of main-looper time pass with the listener cleared, and no post
        // arrives.
        first.destroy();
        // the destroyed service posts no more updates
        listener.last = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(listener.last);

        // A new service is created; the listener stays registered on EventBus, so refresh() reads
        // what this service posts.
        Robolectric.buildService(LocationService.class).create();
        LocationInfo after = refresh();
        assertEquals(TrackingState.PAUSED, after.getState());
        assertEquals(before.getDistance(), after.getDistance(), 0);
        assertEquals(before.getMovingTime(), after.getMovingTime());
        assertEquals(before.getElapsedTime(), after.getElapsedTime());
        assertEquals(before.getMaxSpeed(), after.getMaxSpeed(), 0);
        assertEquals(before.getAltitude(), after.getAltitude(), 0);
        assertEquals(before.getMaxAltitude(), after.getMaxAltitude(), 0);
        assertEquals(before.getMinAltitude(), after.getMinAltitude(), 0);
        assertEquals(before.getAverageSpeed(), after.getAverageSpeed(), 0.001);

        // the restored track is saved with the measurement
        sendState(TrackingState.STOPED);
        // The three fixes span 2000 ms, and the backup preference is removed once the measurement
        // is stored.
        HistoryItem row = MeasurementDatabase.getInstance(app).getMeasurementSummaries().get(0);
        assertTrue(row.hasStatistics());
        assertEquals(2000, row.getDurationMillis());
        assertNull(AvgSpeedApplication.preferences.getString("BACKUP_MEASUREMENT_DATA", null));
    }

    @Test
    public void fixLessAccurateThanTheToleranceIsDropped() {
        // A tolerance of 10, stored as a string like the other settings.
        AvgSpeedApplication.preferences.edit().putString("measurementAccuary", "10").commit();
        startService();
        sendState(TrackingState.STARTED);
        move(0, 100, 4, 100);
        move(1, 100, 30, 100);   // dropped, and not taken as the last fix
        // The dropped fix adds no distance, yet its accuracy is still posted.
        assertEquals(0, listener.last.getDistance(), 0);
        assertEquals(30f, listener.last.getAccuracy(), 0);
        move(2, 100, 4, 100);
        // Fix 2 is measured from fix 0, 2 × 111.2 = 222.4 m over 2000 ms.
        assertEquals(222.4, listener.last.getDistance(), 0.5);
        assertEquals(2000, listener.last.getMovingTime());
        move(3, 100, 10, 100);   // exactly as accurate as tolerated: counted
        // An accuracy of 10 equals the tolerance and counts: three steps, 3 × 111.2 = 333.6 m.
        assertEquals(333.6, listener.last.getDistance(), 0.5);
        assertEquals(3000, listener.last.getMovingTime());
    }
}
