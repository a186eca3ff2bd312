package hu.velnetra.avgspeed.database;

import java.util.List;

import hu.velnetra.avgspeed.util.GeoUtils;
import hu.velnetra.avgspeed.util.KmlExporter;

import org.oscim.core.GeoPoint;

/**
 * The route is stored only in encoded form, so getPoints and isValid decode it again on every
 * call.
 */
public class Trip {

	private long id;
	private String name;
	private int type;
	private String note;
	private String encodedRoute;
	private long duration;

	/**
	 * A Trip built with this constructor has a duration of 0.
	 */
	public Trip(long id, String name, int type, String note,
				String encodedRoute) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		this.note = note;
		this.encodedRoute = encodedRoute;
	}

	public Trip(long id, String name, int type, String note,
				String encodedRoute, long duration) {
		this(id, name, type, note, encodedRoute);
		this.duration = duration;
	}

	public long getId() {
		return id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getType() {
		return type;
	}

	public String getNote() {
		return note;
	}

	public String getEncodedRoute() {
		return encodedRoute;
	}

	public List<GeoPoint> getPoints() {
		return GeoUtils.decodePoints(getEncodedRoute());
	}

	public boolean isValid() {
		return KmlExporter.isValid(name, type, note, getPoints());
	}

	public long getDuration() {
		return duration;
	}
}
