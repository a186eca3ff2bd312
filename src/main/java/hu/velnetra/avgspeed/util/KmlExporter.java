/*
 * Builds a KML document in memory from a trip's name, line width, colour and points, then writes
 * it as UTF-8 into a folder on external storage. isValid checks the same kind of inputs before an
 * export.
 */
package hu.velnetra.avgspeed.util;

import android.os.Environment;

import hu.velnetra.avgspeed.database.TrackPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.List;

import org.oscim.core.GeoPoint;

public class KmlExporter {

    /**
     * The app's folder on external storage, created if missing; KML files and backups go here.
     */
    public static File getAppFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "AvgSpeed");
        // The result is not checked: the folder may already exist, and if creation fails the later
        // file open throws an IOException.
        folder.mkdirs();
        return folder;
    }

    /**
     * Writes name.kml into the app folder: one Placemark with the points as one LineString.
     */
    public static boolean export(String name, int width, String colour, List<TrackPoint> points) {
        StringBuilder kml = new StringBuilder();
        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n")
                .append("<Placemark>\n")
                .append("<name><![CDATA[").append(name).append("]]></name>\n")
                .append("<Style><LineStyle>")
                .append("<color>").append(toKmlColour(colour)).append("</color>")
                .append("<width>").append(width).append("</width>")
                .append("</LineStyle></Style>\n")
                .append("<LineString>\n<tessellate>1</tessellate>\n<coordinates>\n");
        // Only longitude and latitude are written, in KML's longitude,latitude order, so time and
        // speed are dropped. For example, BigDecimal.valueOf(1.0E-4).toPlainString() gives
        // 0.00010.
        for (TrackPoint point : points) {
            // Plain decimals: KML has no exponent form such as 1.0E-4
            kml.append(BigDecimal.valueOf(point.getLongitude()).toPlainString()).append(',')
                    .append(BigDecimal.valueOf(point.getLatitude()).toPlainString()).append('\n');
        }
        kml.append("</coordinates>\n</LineString>\n</Placemark>\n</kml>\n");

        // The trip name becomes the file name, so an existing file with that name is overwritten.
        File file = new File(getAppFolder(), name + ".kml");
        // try-with-resources closes the writer on both paths, and any IOException is reported as
        // false.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(kml.toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isValid(String name, int width, String colour, List<GeoPoint> points) {
        // For example, "Ride", 4, "#3366cc" and one point pass, while "3366cc" without the '#', a
        // width of 0 or an empty point list fail.
        return !name.isEmpty() && width > 0 && colour.matches("#[0-9a-fA-F]{6}") && !points.isEmpty();
    }

    // "#RRGGBB" to KML's opaque "aabbggrr"
    private static String toKmlColour(String colour) {
        // For example, "#3366CC" gives "ffCC6633": alpha ff, then blue, green and red.
        return "ff" + colour.substring(5, 7) + colour.substring(3, 5) + colour.substring(1, 3);
    }
}
