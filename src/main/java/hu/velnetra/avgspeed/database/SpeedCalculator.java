/*
 * Static helpers that turn raw tracking values into display numbers, unit labels and icons. Unit
 * factors are read from preferences as strings ("baseSpeedUnit" defaults to 3.6,
 * "baseDistanceUnit" to 0.001) and multiply the raw value. Results go through round, half-up to
 * one decimal. The calculatingMethod preference decides whether speed and distance come from the
 * running average speed (method 1) or from the measured distance (methods 2 and 3). The
 * planned-trip preferences are converted back to base units to compute the remaining time.
 */
package hu.velnetra.avgspeed.database;

import android.location.Location;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.events.TrackingState;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SpeedCalculator {

	public static int getStateIcon(TrackingState state) {
		// darkOrLightMode true, the default, selects light icons. In both modes any state other
		// than STARTED or PAUSED gets a stopped icon.
		boolean day = AvgSpeedApplication.preferences.getBoolean("darkOrLightMode", true);
		if (day) {
			switch (state) {
				case STARTED:
					return R.drawable.started_light;
				case PAUSED:
					return R.drawable.paused_light;
				default:
					return R.drawable.stoped_light;
			}
		} else {
			switch (state) {
				case STARTED:
					return R.drawable.started_dark;
				case STOPED:
					return R.drawable.stoped_dark;
				case PAUSED:
					return R.drawable.paused_dark;
				default:
					return R.drawable.stoped_dark;
			}
		}
	}

	public static int getStateText(TrackingState state) {
		switch (state) {
			case STARTED:
				return R.string.started;
			case STOPED:
				return R.string.stopped;
			case PAUSED:
				return R.string.paused;
			default:
				return R.string.stopped;
		}
	}

	/**
	 * Example: 12.34 with factor 3.6 gives 44.424, rounded to 44.4. Double.valueOf throws
	 * NumberFormatException if the stored factor is not numeric.
	 */
	public static double toSpeedUnit(float speed) {
		double speedRaising = Double.valueOf(AvgSpeedApplication.preferences.getString("baseSpeedUnit", "3.6"));
		return round(speedRaising * speed, 1, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Same computation as toSpeedUnit for a double input; the factor still comes from
	 * baseSpeedUnit.
	 */
	public static double toSpeedUnitKmh(double speed) {
		double speedRaising = Double.valueOf(AvgSpeedApplication.preferences.getString("baseSpeedUnit", "3.6"));
		return round(speedRaising * speed, 1, BigDecimal.ROUND_HALF_UP);
	}

	public static double toSpeedUnitValue(double speed) {
		double speedRaising = Double.valueOf(AvgSpeedApplication.preferences.getString("baseSpeedUnit", "3.6"));
		return round(speedRaising * speed, 1, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Example: 12345 with factor 0.001 gives 12.345, rounded to 12.3.
	 */
	public static double toDistanceUnit(double distance) {
		double distanceRaising = Double.valueOf(AvgSpeedApplication.preferences.getString("baseDistanceUnit", "0.001"));
		return round(distanceRaising * distance, 1, BigDecimal.ROUND_HALF_UP);
	}

	public static double calculateSpeed(long elapsedTime, double averageSpeed, float distance) {
		// Integer.valueOf throws NumberFormatException on a non-numeric calculatingMethod value.
		int method = Integer.valueOf(AvgSpeedApplication.preferences.getString("calculatingMethod", "1"));
		return calculateSpeedByMethod(elapsedTime, averageSpeed, distance, method);
	}

	/**
	 * Returns 0 when elapsedTime is 0 or the method is unknown. Methods 2 and 3 divide the distance
	 * in metres by the time: 1000 over 100000 ms at 3.6 gives 36.0.
	 */
	public static double calculateSpeedByMethod(long elapsedTime, double averageSpeed, float distance, int method) {
		if (elapsedTime != 0) {
			double speedRaising = Double.valueOf(AvgSpeedApplication.preferences.getString("baseSpeedUnit", "3.6"));
			switch (method) {
				case 3:
				case 2:
					return round(speedRaising * (distance / (elapsedTime / 1000.0)), 1, BigDecimal.ROUND_HALF_UP);
				case 1:
					return round(speedRaising * averageSpeed, 1, BigDecimal.ROUND_HALF_UP);

			}
		}
		return 0;
	}

	/**
	 * Rounds after the unit factor is applied; calculateDistanceByMethod on its own returns the
	 * unrounded product.
	 */
	public static double calculateDistance(long elapsedTime, double averageSpeed, float distance) {
		int method = Integer.valueOf(AvgSpeedApplication.preferences.getString("calculatingMethod", "1"));
		return round(calculateDistanceByMethod(elapsedTime, averageSpeed, distance, method), 1, BigDecimal.ROUND_HALF_UP);
	}

	public static double calculateDistanceByMethod(long elapsedTime, double averageSpeed, float distance, int method) {
		double distanceRaising = Double.valueOf(AvgSpeedApplication.preferences.getString("baseDistanceUnit", "0.001"));
		return distanceRaising * getDistanceForMethod(elapsedTime, averageSpeed, distance, method);
	}

	/**
	 * Unknown methods give 0. Method 1 multiplies time by the average: 600000 ms at 10 gives 600 *
	 * 10 = 6000.
	 */
	public static double getDistanceForMethod(long elapsedTime, double averageSpeed, float distance, int method) {
		double value = 0.0d;
		switch (method) {
			case 3:
			case 2:
				value = distance; // meters
				break;
			case 1:
				value = (elapsedTime / 1000.0) * averageSpeed; // duration of trip in s * speed
				break;
		}
		return value;
	}

	/**
	 * Rebuilds the distance so far as previous seconds times the old average, adds the
	 * straight-line step between the two locations, and divides by the previous seconds plus
	 * currentElapsedTime. Example: 100 s at 5 plus a 20 m step over 4 s gives 520 / 104 = 5.0.
	 * These are double divisions, so zero total time yields NaN or infinity instead of an
	 * exception.
	 */
	public static double calculateAverageSpeed(Location current, Location previous, double averageSpeed, long previousElapsedTime, long currentElapsedTime) {
		double duration = previousElapsedTime / 1000.0;
		double newDistance = duration * averageSpeed + current.distanceTo(previous);
		double newDuration = duration + currentElapsedTime / 1000.0;
		double newAverageSpeed = newDistance / newDuration;
		return newAverageSpeed;
	}

	public static double round(double value, int places, int roundingMode) {
		// new BigDecimal(double) keeps the exact binary value, so a value stored just below a half
		// step rounds down: 0.15 is held slightly under 0.15 and gives 0.1.
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, roundingMode);
		return bd.doubleValue();
	}

	/**
	 * Haversine great-circle distance on a sphere, rounded to whole metres.
	 */
	public static long distanceMeters(double lat1, double lon1, double lat2, double lon2) { // generally used geo measurement function
		double R = 6.371E06; // Radius of earth in meters
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		return Math.round(c * R);
	}

	/**
	 * Treats the duration as an instant after the epoch, formatted in UTC so no local offset is
	 * added. Hours wrap after a day: 90061000 ms gives 01:01:01.
	 */
	public static String formatTime(long timeInMills) {
		Date date = new Date(timeInMills);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(date);
	}

	public static String getSpeedUnitLabel(String[] speedUnits, String[] speedUnitLabels) {
		String speedUnit = AvgSpeedApplication.preferences.getString("baseSpeedUnit", "3.6");
		return lookupLabel(speedUnits, speedUnitLabels, speedUnit);
	}

	/**
	 * The two arrays are parallel. A stored value missing from speedUnits gives index -1, and the
	 * array access then throws ArrayIndexOutOfBoundsException.
	 */
	private static String lookupLabel(String[] speedUnits, String[] speedUnitLabels, String speedUnit) {
		List<String> values = Arrays.asList(speedUnits);
		int index = values.indexOf(speedUnit);
		return speedUnitLabels[index];
	}

	public static double getPlannedDistance() {
		return round(Double.valueOf(AvgSpeedApplication.preferences.getString("planedDistance", "0")), 1, BigDecimal.ROUND_HALF_UP);
	}

	public static double getPlannedAverageSpeed() {
		return round(Double.valueOf(AvgSpeedApplication.preferences.getString("planedAverageSpeed", "0")), 1, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Divides to turn the planned value back into base units: 5 with factor 0.001 gives 5000.
	 */
	public static double getPlannedDistanceValue() {
		double distanceRaising = Double.valueOf(AvgSpeedApplication.preferences.getString("planedDistanceUnit", "0.001"));
		return Double.valueOf(AvgSpeedApplication.preferences.getString("planedDistance", "0")) / distanceRaising;
	}

	public static double getPlannedSpeedValue() {
		double speedRaising = Double.valueOf(AvgSpeedApplication.preferences.getString("planedSpeedUnit", "3.6"));
		return Double.valueOf(AvgSpeedApplication.preferences.getString("planedAverageSpeed", "0")) / speedRaising;
	}

	/**
	 * Planned base distance over planned base speed gives seconds, which are scaled to
	 * milliseconds before time is subtracted. Example: 5000 / (18 / 3.6 = 5) = 1000 s, so 1000000
	 * minus time. A zero planned speed makes the quotient infinite and the cast gives
	 * Long.MAX_VALUE; 0 over 0 is NaN and casts to 0.
	 */
	public static long getRemainingTime(long time) {
		double totalTime = (getPlannedDistanceValue() / getPlannedSpeedValue() * 1000.0);
		return (long) (totalTime) - time;
	}

	/**
	 * -1 marks no fix. Bands are tested from the worst down, so 12 lands in the over-10 band and
	 * anything at or below 2 gets the best icon.
	 */
	public static int getSatelliteIcon(float accuracy) {
		if (accuracy == -1) {
			return R.drawable.satellite_dark_grey;
		} else if (accuracy > 20) {
			return R.drawable.satellite_holo_red_dark;
		} else if (accuracy > 15) {
			return R.drawable.satellite_holo_red_light;
		} else if (accuracy > 10) {
			return R.drawable.satellite_holo_orange_dark;
		} else if (accuracy > 5) {
			return R.drawable.satellite_holo_orange_light;
		} else if (accuracy > 2) {
			return R.drawable.satellite_holo_green_light;
		}
		return R.drawable.satellite_holo_green_dark;
	}

	public static String getDistanceLabel(String[] distanceUnits, String[] distanceUnitLabels) {
		String distanceUnit = AvgSpeedApplication.preferences.getString("baseDistanceUnit", "0.001");
		return lookupLabel(distanceUnits, distanceUnitLabels, distanceUnit);
	}

	public static String getPlannedDistanceLabel(String[] distanceUnits, String[] distanceUnitLabels) {
		String distanceUnit = AvgSpeedApplication.preferences.getString("planedDistanceUnit", "0.001");
		return lookupLabel(distanceUnits, distanceUnitLabels, distanceUnit);
	}

	public static String getPlannedSpeedLabel(String[] speedUnits, String[] speedUnitLabels) {
		String speedUnit = AvgSpeedApplication.preferences.getString("planedSpeedUnit", "3.6");
		return lookupLabel(speedUnits, speedUnitLabels, speedUnit);
	}

	public static double roundOneDecimal(double value) {
		return round(value, 1, BigDecimal.ROUND_HALF_UP);
	}
}
