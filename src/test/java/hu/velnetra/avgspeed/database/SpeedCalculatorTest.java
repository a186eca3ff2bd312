/*
 * Unit tests for the static SpeedCalculator helpers. They check how each calculating method turns
 * time, GPS speed and distance into a speed or distance, and how unit factors and labels follow
 * the stored preferences. They also check how the planned time left is worked out and formatted,
 * and which satellite icon each accuracy gets. Settings are written through set() before the call
 * that reads them.
 */
package hu.velnetra.avgspeed.database;

import android.content.res.Resources;

import hu.velnetra.avgspeed.AppTestCase;
import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SpeedCalculatorTest extends AppTestCase {

    /**
     * commit() writes at once, so the next calculator call already reads the new value.
     */
    private static void set(String key, String value) {
        AvgSpeedApplication.preferences.edit().putString(key, value).commit();
    }

    @Test
    public void calculatingMethodsGiveSpeedAndDistance() {
        // 1: mean GPS speed (m/s); 2 and 3: metres over the method's time
        assertEquals(36.0, SpeedCalculator.calculateSpeedByMethod(100000, 10, 1000, 1), 0);
        // Method 1 gives 10 m/s × 3.6 = 36 km/h; method 2 takes 1000 m over 100 s, again 10 m/s,
        // and ignores the speed 99.
        assertEquals(36.0, SpeedCalculator.calculateSpeedByMethod(100000, 99, 1000, 2), 0);
        // Method 3 divides the same 1000 m by 50 s, so 20 m/s, 72 km/h.
        assertEquals(72.0, SpeedCalculator.calculateSpeedByMethod(50000, 99, 1000, 3), 0);
        // Zero time gives 0 instead of a division by zero, and an unknown method such as 4 also
        // gives 0.
        assertEquals(0, SpeedCalculator.calculateSpeedByMethod(0, 10, 1000, 1), 0);
        assertEquals(0, SpeedCalculator.calculateSpeedByMethod(100000, 10, 1000, 4), 0);

        // For method 1 the distance is speed times time, 5 m/s × 60 s = 300 m; method 3 returns
        // the 1000 m as given, and method 7 gives 0.
        assertEquals(300.0, SpeedCalculator.getDistanceForMethod(60000, 5, 1000, 1), 0);
        assertEquals(1000.0, SpeedCalculator.getDistanceForMethod(60000, 5, 1000, 3), 0);
        assertEquals(0, SpeedCalculator.getDistanceForMethod(60000, 5, 1000, 7), 0);

        set("calculatingMethod", "2");
        // 1000 m is 1.0 in the default km, and 1000 m over 60 s is 16.67 m/s, 60 km/h.
        assertEquals(1.0, SpeedCalculator.calculateDistance(60000, 5, 1000), 0);   // km
        assertEquals(60.0, SpeedCalculator.calculateSpeed(60000, 5, 1000), 0);     // km/h
        // Only the fourth and the last arguments matter here: getTimeForMethod(2) returns the
        // fourth and getTimeForMethod(3) the last.
        LocationInfo info = new LocationInfo(false, null, 0, 60000, 0, 0, 0, 0, 0, 0, 0, 30000);
        assertEquals(60000, info.getTimeForMethod(2));
        assertEquals(30000, info.getTimeForMethod(3));
    }

    @Test
    public void unitsFollowTheSettings() {
        Resources res = app.getResources();
        String[] speedValues = res.getStringArray(R.array.speedUnitValues), speedLabels = res.getStringArray(R.array.speedUnitArray);
        String[] distanceValues = res.getStringArray(R.array.distanceUnitValues), distanceLabels = res.getStringArray(R.array.distanceUnitArray);
        // With nothing stored, the labels are km/h and km, and 12345 m shows as 12.3 km, rounded
        // to one decimal.
        assertEquals("km/h", SpeedCalculator.getSpeedUnitLabel(speedValues, speedLabels));
        assertEquals("km", SpeedCalculator.getDistanceLabel(distanceValues, distanceLabels));
        assertEquals(12.3, SpeedCalculator.toDistanceUnit(12345), 0);

        set("baseSpeedUnit", "2.23694");
        set("baseDistanceUnit", "0.000621371");
        set("planedSpeedUnit", "1");
        set("planedDistanceUnit", "1");
        // The label follows the stored factor, so 2.23694 gives mph and 0.000621371 gives mi,
        // while the planned units with factor 1 are m/s and m.
        assertEquals("mph", SpeedCalculator.getSpeedUnitLabel(speedValues, speedLabels));
        assertEquals("mi", SpeedCalculator.getDistanceLabel(distanceValues, distanceLabels));
        assertEquals("m/s", SpeedCalculator.getPlannedSpeedLabel(speedValues, speedLabels));
        assertEquals("m", SpeedCalculator.getPlannedDistanceLabel(distanceValues, distanceLabels));
        // 10 m/s × 2.23694 = 22.37, rounded to 22.4, and 1609.344 m × 0.000621371 is 1.0 mi.
        assertEquals(22.4, SpeedCalculator.toSpeedUnit(10), 0);
        assertEquals(1.0, SpeedCalculator.toDistanceUnit(1609.344), 0);

        // planned 3 km at 36 km/h: 300 s in all
        set("planedDistance", "3");
        set("planedDistanceUnit", "0.001");
        set("planedAverageSpeed", "36");
        set("planedSpeedUnit", "3.6");
        // The planned distance is divided by its factor, 3 / 0.001 = 3000 m, and 36 / 3.6 = 10
        // m/s; that makes 300000 ms in all, and less the 60000 ms passed it leaves 240000 ms, four
        // minutes.
        assertEquals(3000, SpeedCalculator.getPlannedDistanceValue(), 1e-9);
        assertEquals(240000, SpeedCalculator.getRemainingTime(60000));
        assertEquals("00:04:00", SpeedCalculator.formatTime(240000));
    }

    @Test
    public void accuracyIconGetsWorseAboveEachThreshold() {
        // A negative accuracy gets the grey icon; every other value tested sits on a threshold,
        // and 20 against 20.5 shows that a value equal to the threshold keeps the better icon.
        assertEquals(R.drawable.satellite_dark_grey, SpeedCalculator.getSatelliteIcon(-1));
        assertEquals(R.drawable.satellite_holo_green_dark, SpeedCalculator.getSatelliteIcon(2));
        assertEquals(R.drawable.satellite_holo_green_light, SpeedCalculator.getSatelliteIcon(5));
        assertEquals(R.drawable.satellite_holo_orange_light, SpeedCalculator.getSatelliteIcon(10));
        assertEquals(R.drawable.satellite_holo_orange_dark, SpeedCalculator.getSatelliteIcon(15));
        assertEquals(R.drawable.satellite_holo_red_light, SpeedCalculator.getSatelliteIcon(20));
        assertEquals(R.drawable.satellite_holo_red_dark, SpeedCalculator.getSatelliteIcon(20.5f));
    }
}
