package hu.velnetra.avgspeed.database;

import org.oscim.core.GeoPoint;

/**
 * One recorded point of a track: position, fix time in ms and speed in m/s.
 */
public class TrackPoint {

	private double longitude;
	private double latitude;
	private long time;
	private float speed;

	public TrackPoint(double longitude, double latitude, long time, float speed) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.time = time;
		this.speed = speed;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public long getTime() {
		return time;
	}

	public float getSpeed() {
		return speed;
	}

	/**
	 * GeoPoint takes latitude first, the reverse of this constructor's order.
	 */
	public GeoPoint getPoint() {
		return new GeoPoint(latitude, longitude);
	}
}
