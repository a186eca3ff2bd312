/*
 * Holds one tracking update: current speed, elapsed and moving time, distance, average and maximum
 * speed, altitude range, accuracy and tracking state. No setters exist, so every value is fixed by
 * the constructor. The isGps flag decides which subclass hook PreferenceAwareActivity calls for
 * the update. getTimeForMethod picks the time that matches a calculating method number.
 */
package hu.velnetra.avgspeed.database;

import hu.velnetra.avgspeed.events.TrackingState;

public class LocationInfo {

	private float speed;
	private long elapsedTime;
	private float distance;
	private double averageSpeed;
	private float maxSpeed;
	private double altitude;
	private double maxAltitude;
	private double minAltitude;
	private float accuracy;
	private boolean isGps;
	/**
	 * The STOPED default is always replaced by the constructor argument, even when that argument
	 * is null.
	 */
	private TrackingState state = TrackingState.STOPED;
	private long movingTime;

	/**
	 * Parameter order differs from field order, with isGps and state first and movingTime last.
	 * elapsedTime and movingTime are both long, so swapping them at a call site still compiles.
	 */
	public LocationInfo(boolean isGps, TrackingState state, float speed, long elapsedTime,
						float distance, double averageSpeed,
						float maxSpeed, double altitude, double maxAltitude, double minAltitude,
						float accuracy, long movingTime) {
		this.state = state;
		this.speed = speed;
		this.elapsedTime = elapsedTime;
		this.distance = distance;
		this.averageSpeed = averageSpeed;
		this.maxSpeed = maxSpeed;
		this.altitude = altitude;
		this.maxAltitude = maxAltitude;
		this.minAltitude = minAltitude;
		this.accuracy = accuracy;
		this.isGps = isGps;
		this.movingTime = movingTime;
	}

	/**
	 * Methods 1 and 2 and any unknown value give the elapsed time, while method 3 gives the moving
	 * time.
	 */
	public long getTimeForMethod(int method) {
		switch (method) {
			case 1:
			case 2:
				return elapsedTime;
			case 3:
				return movingTime;
		}
		return elapsedTime;
	}

	public TrackingState getState() {
		return state;
	}

	public float getSpeed() {
		return speed;
	}


	public long getElapsedTime() {
		return elapsedTime;
	}

	public float getDistance() {
		return distance;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public double getMaxAltitude() {
		return maxAltitude;
	}

	public double getMinAltitude() {
		return minAltitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public boolean isGps() {
		return isGps;
	}

	public double getAltitude() {
		return altitude;
	}

	public long getMovingTime() {
		return movingTime;
	}
}
