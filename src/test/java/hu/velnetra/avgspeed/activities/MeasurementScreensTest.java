/*
 * Robolectric tests that feed simulated GPS fixes to the location service and check the figures
 * the average and advanced screens then show. They also check how an open screen rebuilds itself
 * after display settings change. Settings go into the shared AvgSpeedApplication.preferences
 * before the service or screen is set up. The fixes from measure() then go through the service to
 * the screen, whose text views and icons are compared with values worked out by hand. The helpers
 * grant, idle, simulate, fix, sendState and text come from AppTestCase.
 */
package hu.velnetra.avgspeed.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import hu.velnetra.avgspeed.AppTestCase;
import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.events.TrackingState;
import hu.velnetra.avgspeed.services.LocationService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeasurementScreensTest extends AppTestCase {

    /**
     * Takes key and value strings in pairs, so an odd count runs settings[i + 1] past the end; the
     * values are committed and both permissions granted before the service is set up, so it is
     * created with them in place.
     */
    private void startService(String... settings) {
        android.content.SharedPreferences.Editor edit = AvgSpeedApplication.preferences.edit();
        for (int i = 0; i < settings.length; i += 2) {
            edit.putString(settings[i], settings[i + 1]);
        }
        edit.commit();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupService(LocationService.class);
    }

    // 111 m a second north, then a stop at the same place
    private void measure() {
        // The fixes are one second apart and are passed as time in ms, latitude, longitude, speed
        // in m/s, accuracy and altitude, as in LocationServiceTest.move.
        sendState(TrackingState.STARTED);
        simulate(fix(0, 47.0, 19.0, 10, 4, 100));
        simulate(fix(1000, 47.001, 19.0, 14, 4, 120));
        simulate(fix(2000, 47.002, 19.0, 6, 4, 95));
        // The last fix repeats the position with speed 0, so it adds no distance, and its accuracy
        // of 12 sets the satellite icon the advanced screen shows.
        simulate(fix(3000, 47.002, 19.0, 0, 12, 101));
    }

    /**
     * Returns the drawable resource id the shadow records for the image view's drawable, so a test
     * can compare it with an R.drawable id.
     */
    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void averageScreenShowsPlanAgainstTheMeasurement() {
        // The base distance and the plan use factor 1, so metres and m/s, while the base speed
        // keeps its default, shown as km/h; the plan is 100 m at 5 m/s, 20 s in all.
        startService("baseDistanceUnit", "1", "planedDistanceUnit", "1", "planedDistance", "100",
                "planedSpeedUnit", "1", "planedAverageSpeed", "5");
        ActivityController<AverageActivity> screen = Robolectric.buildActivity(AverageActivity.class).setup();
        idle();
        measure();   // shown as the fixes come
        Activity activity = screen.get();
        // method 1: GPS speeds 14, 6 and 0 averaged over 3 s measured, 6.67 m/s
        assertEquals("5.0", text(activity, R.id.targetAvgSpeedValue));
        assertEquals("m/s", text(activity, R.id.targetAvgSpeedUnit));
        assertEquals("100.0", text(activity, R.id.targetDistanceValue));
        assertEquals("m", text(activity, R.id.targetDistanceUnit));
        // 6.67 m/s × 3.6 = 24.0 km/h, and the distance of 20.0 m is that speed times the 3 s, as
        // getDistanceForMethod gives for method 1.
        assertEquals("24.0", text(activity, R.id.avgSpeedValue));
        assertEquals("km/h", text(activity, R.id.avgSpeedUnit));
        // The current speed is that of the last fix, the stop.
        assertEquals("0.0", text(activity, R.id.speedValue));
        assertEquals("20.0", text(activity, R.id.distanceValue));
        assertEquals("m", text(activity, R.id.distanceUnit));
        // 100 m planned less the 20 m covered.
        assertEquals("80.0", text(activity, R.id.remainingDistanceValue));
        assertEquals("16.9", text(activity, R.id.neededSpeedValue));     // 80 m in 17 s
        assertEquals("km/h", text(activity, R.id.neededSpeedUnit));
        // The plan takes 100 m / 5 m/s = 20 s; 3 s have passed, leaving 17 s.
        assertEquals("00:00:17", text(activity, R.id.estimatedTimeValue));

        // past a plan of 10 m in 2 s: nothing remains to be needed
        AvgSpeedApplication.preferences.edit().putString("planedDistance", "10").commit();
        // Stopping and starting the screen again makes it read the changed plan; with 20 m covered
        // and 3 s passed, the remaining figures are shown as dashes.
        screen.pause().stop().start();
        idle();
        assertEquals("---", text(activity, R.id.remainingDistanceValue));
        assertEquals("---", text(activity, R.id.neededSpeedValue));
        assertEquals("--:--:--", text(activity, R.id.estimatedTimeValue));
    }

    @Test
    public void advancedScreenShowsTheFiguresInTheDarkLayout() {
        // false selects the dark layout, as the started_dark state icon checked below confirms.
        AvgSpeedApplication.preferences.edit().putBoolean("darkOrLightMode", false).commit();
        // Method 3 divides the distance moved by the moving time instead of averaging the GPS
        // speeds.
        startService("calculatingMethod", "3");
        measure();
        // The screen opens only after the measurement has run, so these checks cover a screen that
        // joins a measurement already in progress.
        Activity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        idle();
        assertEquals("00:00:02", text(activity, R.id.elapsedTimeValue));  // moving time
        // About 222 m is shown as 0.2 km, rounded to one decimal.
        assertEquals("0.2", text(activity, R.id.distanceValue));
        assertEquals("km", text(activity, R.id.distanceUnit));
        assertEquals("0.0", text(activity, R.id.speedValue));
        // The top GPS speed, 14 m/s × 3.6.
        assertEquals("50.4", text(activity, R.id.maxSpeedValue));
        assertEquals("km/h", text(activity, R.id.maxSpeedUnit));
        assertEquals(400.3, Double.parseDouble(text(activity, R.id.avgSpeedVale)), 0.2);  // 222 m in 2 s
        // The current altitude is the last fix's; the extremes are the 120 and 95 among the fixes.
        assertEquals("101.0", text(activity, R.id.altitudeValue));
        assertEquals("120.0", text(activity, R.id.maxAltitudeVale));
        assertEquals("95.0", text(activity, R.id.minAltitudeVale));
        // An accuracy of 12 lies above 10 and within 15, the orange-dark band that
        // SpeedCalculatorTest checks.
        assertEquals(R.drawable.satellite_holo_orange_dark, icon(activity, R.id.sateliteImage));
        assertEquals(R.drawable.started_dark, icon(activity, R.id.stateImage));
    }

    @Test
    public void displaySettingsRebuildTheOpenScreenWhenItStartsAgain() {
        // The screens are set up with the default settings and then stopped, so the settings
        // changed below are new to them when they start again.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<AverageActivity> average = Robolectric.buildActivity(AverageActivity.class).setup();
        ActivityController<AdvancedActivity> advanced = Robolectric.buildActivity(AdvancedActivity.class).setup();
        average.pause().stop();
        advanced.pause().stop();
        AvgSpeedApplication.preferences.edit().putBoolean("darkOrLightMode", false)
                .putBoolean("displayAlwaysOn", true).putBoolean("fullScreen", true).commit();

        // getNextStartedActivity removes the intent it returns, so each pass sees the intent its
        // own screen just started.
        for (ActivityController<? extends Activity> screen : Arrays.asList(average, advanced)) {
            screen.start();
            // When it starts with changed display settings, the screen finishes and starts a new
            // copy of its own class.
            assertTrue(screen.get().isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screen.get().getClass().getName(), next.getComponent().getClassName());
            // The new copy is built from that intent and must not finish again, since its settings
            // now match.
            Activity rebuilt = Robolectric.buildActivity(screen.get().getClass(), next).setup().get();
            assertTrue(!rebuilt.isFinishing());
            // The background is read from the view two levels above the state image.
            View root = (View) rebuilt.findViewById(R.id.stateImage).getParent().getParent();
            assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
            // displayAlwaysOn and fullScreen show up as window flags of the rebuilt screen.
            int flags = rebuilt.getWindow().getAttributes().flags;
            assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
