package hu.velnetra.avgspeed.database;

import hu.velnetra.avgspeed.events.TrackingState;

/**
 * An immutable snapshot of one location update; the state is always the one passed to the
 * constructor, so the STOPED initializer is overwritten.
 */
public class LocationInfo {

	private float speed;
	private long timestamp;
	private float accuracy;
	private double distance;
	private float bearing;
	private double latitude;
	private double longitude;
	private double altitude;
	private float averageSpeed;
	private boolean isGps;
	private TrackingState state = TrackingState.STOPED;
	private long elapsedTime;

	public LocationInfo(boolean isGps, TrackingState state, float speed, long timestamp,
						float accuracy, double distance,
						float bearing, double latitude, double longitude, double altitude,
						float averageSpeed, long elapsedTime) {
		this.state = state;
		this.speed = speed;
		this.timestamp = timestamp;
		this.accuracy = accuracy;
		this.distance = distance;
		this.bearing = bearing;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.averageSpeed = averageSpeed;
		this.isGps = isGps;
		this.elapsedTime = elapsedTime;
	}

	/**
	 * Methods 1 and 2 and any unknown value give the wall-clock timestamp, while method 3 gives
	 * elapsedTime.
	 */
	public long getTimeForMethod(int method) {
		switch (method) {
			case 1:
			case 2:
				return timestamp;
			case 3:
				return elapsedTime;
		}
		return timestamp;
	}

	public TrackingState getState() {
		return state;
	}

	public float getSpeed() {
		return speed;
	}


	public long getTimestamp() {
		return timestamp;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public double getDistance() {
		return distance;
	}

	public float getBearing() {
		return bearing;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getAverageSpeed() {
		return averageSpeed;
	}

	public boolean isGps() {
		return isGps;
	}

	public double getLatitude() {
		return latitude;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}
}
