/*
 * Declares an empty type with no fields or methods.
 */
package hu.velnetra.avgspeed.route;

public class RouteMarker {

}
