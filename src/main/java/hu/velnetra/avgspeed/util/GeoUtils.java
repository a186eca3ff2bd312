package hu.velnetra.avgspeed.util;

import hu.velnetra.avgspeed.database.TrackPoint;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;

/**
 * Stored track format: "longitude,latitude,time,speed;" per point, every point ending with ';'.
 * Older rows may hold "longitude,latitude;" points.
 */
public class GeoUtils {

    /**
     * An empty list gives an empty string. A point at 19.04, 47.5 with time 1000 and speed 3.5
     * gives "19.04,47.5,1000,3.5;".
     */
    public static String encodeTrack(List<TrackPoint> track) {
        // StringBuilder writes numbers like Double/Long/Float.toString, independent of the locale
        StringBuilder encoded = new StringBuilder();
        for (TrackPoint point : track) {
            encoded.append(point.getLongitude()).append(',')
                    .append(point.getLatitude()).append(',')
                    .append(point.getTime()).append(',')
                    .append(point.getSpeed()).append(';');
        }
        return encoded.toString();
    }

    public static List<TrackPoint> decodeTrack(String track) {
        List<TrackPoint> points = new LinkedList<>();
        for (String[] fields : splitPoints(track)) {
            // An older 2-field point has time and speed 0
            boolean timed = fields.length == 4;
            // Any field count other than 4 is read as untimed. Fewer than 2 fields throws, as does
            // any number that fails to parse.
            points.add(new TrackPoint(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]),
                    timed ? Long.parseLong(fields[2]) : 0, timed ? Float.parseFloat(fields[3]) : 0));
        }
        return points;
    }

    public static List<GeoPoint> decodePoints(String track) {
        List<GeoPoint> points = new LinkedList<>();
        for (String[] fields : splitPoints(track)) {
            // Field 1 is the latitude and goes first into GeoPoint.
            points.add(new GeoPoint(Double.parseDouble(fields[1]), Double.parseDouble(fields[0])));
        }
        return points;
    }

    /**
     * LinkedLists under "points", "times" and "speeds"; times and speeds get entries only from
     * 4-field points.
     */
    public static Map<String, Object> parseTrackMap(String track) {
        LinkedList<GeoPoint> points = new LinkedList<>();
        LinkedList<Long> times = new LinkedList<>();
        LinkedList<Float> speeds = new LinkedList<>();
        for (String[] fields : splitPoints(track)) {
            points.add(new GeoPoint(Double.parseDouble(fields[1]), Double.parseDouble(fields[0])));
            // 2-field points add only a position, so times and speeds line up with points only
            // when every point is timed.
            if (fields.length == 4) {
                times.add(Long.parseLong(fields[2]));
                speeds.add(Float.parseFloat(fields[3]));
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("points", points);
        map.put("times", times);
        map.put("speeds", speeds);
        return map;
    }

    /**
     * Length in metres along the points, in their order.
     */
    public static double pathLength(List<GeoPoint> points) {
        // Fewer than two points give 0.
        double length = 0;
        GeoPoint previous = null;
        for (GeoPoint point : points) {
            if (previous != null) {
                length += previous.sphericalDistance(point);
            }
            previous = point;
        }
        return length;
    }

    // The fields of each point; an empty track has none.
    private static List<String[]> splitPoints(String track) {
        List<String[]> points = new LinkedList<>();
        // split drops trailing empty strings, and the isEmpty test skips ";;" gaps. A null track
        // throws.
        for (String point : track.split(";")) {
            if (!point.isEmpty()) {
                points.add(point.split(","));
            }
        }
        return points;
    }
}
