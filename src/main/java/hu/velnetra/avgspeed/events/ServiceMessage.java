/*
 * Lists four message kinds as plain enum constants with no data attached.
 */
package hu.velnetra.avgspeed.events;

public enum ServiceMessage {
    LOCATION_DATA,
    LOCATIONS,
    RELOAD_LOCATION,
    NOTIFICATION;
}
