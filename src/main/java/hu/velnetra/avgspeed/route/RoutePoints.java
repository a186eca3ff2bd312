/*
 * Converts track points to GeoPoints once, at construction, copying each point's latitude and
 * longitude in order. getPoints then returns that same list, not a copy.
 */
package hu.velnetra.avgspeed.route;

import hu.velnetra.avgspeed.database.TrackPoint;

import java.util.LinkedList;
import java.util.List;

import org.oscim.core.GeoPoint;

/*
    converter from raw track points to map points
 */
public class RoutePoints {

    List<GeoPoint> points = new LinkedList<>();

    public RoutePoints(List<TrackPoint> route) {
        for (TrackPoint point : route) {
            points.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
        }
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

}
