/*
 * Defines three tracking states as plain enum constants without fields.
 */
package hu.velnetra.avgspeed.events;

public enum TrackingState {
    STARTED,
    STOPED,
    PAUSED
}
