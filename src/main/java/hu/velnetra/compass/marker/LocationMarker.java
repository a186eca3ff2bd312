/*
 * Shows at most one marker on the map. The marker is drawn from a given bitmap, with the bitmap's
 * bottom centre placed on the geographic point.
 */
package hu.velnetra.compass.marker;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public class LocationMarker extends ItemizedLayer {
    public LocationMarker(Map map, MarkerSymbol defaultMarker) {
        super(map, defaultMarker);
    }

    public static LocationMarker create(Bitmap bitmap, Map map) {
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        return new LocationMarker(map, markerSymbol);
    }

    /**
     * Every existing item is removed before the new one is added, so repeated calls move the
     * single marker instead of stacking markers.
     */
    public void showPoint(GeoPoint point) {
        removeAllItems();
        addItem(new MarkerItem("Fooo","", point));
    }
}
