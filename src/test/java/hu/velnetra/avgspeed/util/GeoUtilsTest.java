/*
 * Checks GeoUtils on track strings in which each point ends with ";" and gives longitude, latitude
 * and, in the full form, time and speed. It covers encode/decode round trips, decoding both the
 * two-field and the four-field form to GeoPoints, and summing path length in metres along a list
 * of points.
 */
package hu.velnetra.avgspeed.util;

import hu.velnetra.avgspeed.AppTestCase;
import hu.velnetra.avgspeed.database.TrackPoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.oscim.core.GeoPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GeoUtilsTest extends AppTestCase {

    /**
     * Two points: longitude, latitude, time as a long, speed as a float.
     */
    private static final String TRACK = "19.0,47.0,1000,5.5;19.001,47.001,2000,6.0;";

    @Test
    public void trackEncodesAndDecodesBothWays() {
        // Re-encoding gives the exact same text, so, for example, "19.0" and "6.0" keep their
        // decimal digits.
        assertEquals(TRACK, GeoUtils.encodeTrack(GeoUtils.decodeTrack(TRACK)));
        List<TrackPoint> points = GeoUtils.decodeTrack(GeoUtils.encodeTrack(Arrays.asList(
                new TrackPoint(-0.5, 51.25, 1234567890123L, 2.5f))));
        assertEquals(1, points.size());
        assertEquals(-0.5, points.get(0).getLongitude(), 0);
        assertEquals(51.25, points.get(0).getLatitude(), 0);
        assertEquals(1234567890123L, points.get(0).getTime());
        assertEquals(2.5f, points.get(0).getSpeed(), 0);
        // An empty string decodes to an empty list.
        assertTrue(GeoUtils.decodeTrack("").isEmpty());
    }

    @Test
    public void twoAndFourFieldPointsGiveTheSamePositions() {
        List<GeoPoint> two = GeoUtils.decodePoints("19.0,47.0;19.001,47.001;");
        // GeoPoint takes latitude first, so "19.0,47.0" becomes GeoPoint(47.0, 19.0).
        assertEquals(Arrays.asList(new GeoPoint(47.0, 19.0), new GeoPoint(47.001, 19.001)), two);
        // Time and speed fields are skipped when only positions are wanted.
        assertEquals(two, GeoUtils.decodePoints(TRACK));

        Map<String, Object> old = GeoUtils.parseTrackMap("19.0,47.0;19.001,47.001;");
        assertEquals(two, old.get("points"));
        // Two-field points give empty times and speeds lists, not missing keys.
        assertTrue(((List<?>) old.get("times")).isEmpty());
        assertTrue(((List<?>) old.get("speeds")).isEmpty());
        Map<String, Object> full = GeoUtils.parseTrackMap(TRACK);
        assertEquals(Arrays.asList(1000L, 2000L), full.get("times"));
        assertEquals(Arrays.asList(5.5f, 6.0f), full.get("speeds"));
    }

    @Test
    public void pathLengthAddsTheLegsInOrder() {
        GeoPoint a = new GeoPoint(47.0, 19.0), b = new GeoPoint(47.001, 19.0), c = new GeoPoint(47.0, 19.0);
        // 0.001 degree of latitude is about 111.2 m. Going a to b and back to c, which equals a,
        // adds two legs to 222.4 m.
        assertEquals(222.4, GeoUtils.pathLength(Arrays.asList(a, b, c)), 0.5);   // there and back
        // The a to c leg is zero, so only c to b counts.
        assertEquals(111.2, GeoUtils.pathLength(Arrays.asList(a, c, b)), 0.5);
        assertEquals(0, GeoUtils.pathLength(Collections.singletonList(a)), 0);
        assertEquals(0, GeoUtils.pathLength(Collections.<GeoPoint>emptyList()), 0);
    }
}
