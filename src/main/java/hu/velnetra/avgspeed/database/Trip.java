/*
 * Holds a stored route: id, name, line width, color, an encoded point string and a date. Only
 * name, width and color can be changed after construction. getPoints decodes encodedRoute through
 * GeoUtils on every call, and isValid decodes again before passing name, width, color and points
 * to KmlExporter.
 */
package hu.velnetra.avgspeed.database;

import java.util.List;

import hu.velnetra.avgspeed.util.GeoUtils;
import hu.velnetra.avgspeed.util.KmlExporter;

import org.oscim.core.GeoPoint;

public class Trip {

	private long id;
	private String name;
	private int width;
	private String color;
	private String encodedRoute;
	private long date;

	/**
	 * A Trip built with this constructor has a date of 0.
	 */
	public Trip(long id, String name, int width, String color,
				String encodedRoute) {
		super();
		this.id = id;
		this.name = name;
		this.width = width;
		this.color = color;
		this.encodedRoute = encodedRoute;
	}

	public Trip(long id, String name, int width, String color,
				String encodedRoute, long date) {
		this(id, name, width, color, encodedRoute);
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getWidth() {
		return width;
	}

	public String getColor() {
		return color;
	}

	public String getEncodedRoute() {
		return encodedRoute;
	}

	/**
	 * Nothing is cached, so each call decodes the string again and returns a fresh result.
	 */
	public List<GeoPoint> getPoints() {
		return GeoUtils.decodePoints(getEncodedRoute());
	}

	public boolean isValid() {
		return KmlExporter.isValid(name, width, color, getPoints());
	}

	public long getDate() {
		return date;
	}
}
