/*
 * Holds two shared tile source builders for the map: satellite imagery using a z/y/x PNG path, and
 * a street map, both capped at zoom 18.
 */
package hu.velnetra.avgspeed.map;

import org.oscim.tiling.source.bitmap.BitmapTileSource;

public class MapTileSources {
    public static BitmapTileSource.Builder<?> satelliteSource = BitmapTileSource.builder().url("https://server.arcgisonline.com/ArcGIS/rest/services" +
            "/World_Imagery/MapServer/tile").tilePath("/{Z}/{Y}/{X}.png").zoomMax(18);
    public static BitmapTileSource.Builder<?> openStreetMapSource = BitmapTileSource.builder().url("http://a.tile.openstreetmap.org").zoomMax(18);
}
