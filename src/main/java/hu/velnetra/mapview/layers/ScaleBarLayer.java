/*
 * Draws a scale bar into a 250 by 64 Android bitmap and hands it to a BitmapRenderer, which shows
 * it over the map. For every map event except UPDATE_EVENT, onMapEvent picks the first distance
 * from the metric or imperial table whose bar is shorter than 240 pixels at the current ground
 * resolution. It then redraws the bar and its label. After the first draw, an event is skipped
 * when the latitude has moved less than 0.2 degrees and the zoom factor lies between 0.9 and 1.1.
 * Drawing happens while holding the AndroidBitmap's monitor, and then the renderer is told the
 * bitmap changed.
 */
package hu.velnetra.mapview.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.BitmapRenderer;

public class ScaleBarLayer extends Layer implements Map.UpdateListener {

    public enum LengthUnit {
        FOOT,
        KILOMETER,
        METER,
        MILE
    }

    /**
     * Lists of candidate bar lengths in descending order: metres for metric, feet for imperial.
     * The first entry that fits under 240 pixels is used.
     */
    private final static int[] imperialScales;
    private final static int[] metricScales;
    private final static Paint strokePaint;
    private final static Paint haloPaint;
    private final static Paint textPaint;
    private final static Paint textHaloPaint;
    private final Canvas canvas;
    private final Bitmap bitmap;
    private final BitmapRenderer bitmapRenderer;
    private final AndroidBitmap androidBitmap;
    private final HashMap<LengthUnit, String> unitLabels;
    private final double unsetValue = -1;
    private boolean imperial;
    private double lastLatitude = unsetValue;
    /**
     * Makes the first map event draw the bar without going through the skip test.
     */
    private boolean firstUpdate;

    public ScaleBarLayer(MapView mapView) {
        super(mapView.map());
        // The size matches setBitmap below. The 240 pixel limit keeps the right tick, at
        // deltaPixels + 5, inside the 250 pixel width.
        bitmap = Bitmap.createBitmap(250, 64, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        unitLabels = new HashMap<>();
        initLabels();
        firstUpdate = true;
        bitmapRenderer = new BitmapRenderer();
        mRenderer = bitmapRenderer;
        androidBitmap = new AndroidBitmap(bitmap);
        bitmapRenderer.setBitmap(androidBitmap, 250, 64);
    }

    static {
        metricScales = new int[]{
                (int) 1e7, (int) 5e6, (int) 2e6, (int) 1e6, (int) 5e5,
                (int) 2e5, (int) 1e5, (int) 5e4, (int) 2e4, (int) 1e4,
                (int) 5e3, (int) 2e3, (int) 1e3, 500, 200, 100,
                50, 20, 10, 5, 2, 1
        };
        imperialScales = new int[]{
                (int) 2.64e7, (int) 1.056e7, (int) 5.28e6, (int) 2.64e6, (int) 1.056e6,
                (int) 5.28e5, (int) 2.64e5, (int) 1.056e5, (int) 5.28e4, (int) 2.64e4,
                (int) 1.056e4, (int) 5.28e3, (int) 2e3, (int) 1e3, 500, 200,
                100, 50, 20, 10, 5, 2, 1
        };

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(2);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        strokePaint.setColor(0xff000000);
        haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        haloPaint.setStrokeWidth(5);
        haloPaint.setStrokeCap(Paint.Cap.SQUARE);
        haloPaint.setColor(Color.WHITE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint.setTextSize(17);
        textPaint.setColor(Color.BLACK);
        textHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textHaloPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textHaloPaint.setStyle(Paint.Style.STROKE);
        textHaloPaint.setColor(Color.WHITE);
        textHaloPaint.setStrokeWidth(2);
        textHaloPaint.setTextSize(17);
    }

    private void drawScale(float deltaPixels, int value) {
        // The bitmap is cleared first. Then each part is drawn twice, a wide white halo followed
        // by the narrow black stroke on top of it.
        bitmap.eraseColor(Color.TRANSPARENT);
        drawTicks(deltaPixels, haloPaint);
        drawTicks(deltaPixels, strokePaint);
        int valueTemp;
        String unit;
        if (imperial) {
            // Values of 5280 feet or more are shown in miles using integer division, so 26400
            // becomes 5. The metric branch does the same with 1000, so 2000 m becomes 2 with the
            // kilometre label.
            valueTemp = value < 5280 ? value : value / 5280;
            unit = value < 5280 ? unitLabels.get(LengthUnit.FOOT) : unitLabels.get(LengthUnit.MILE);
        } else {
            valueTemp = value < 1000 ? value : value / 1000;
            unit = value < 1000 ? unitLabels.get(LengthUnit.METER) : unitLabels.get(LengthUnit.KILOMETER);
        }
        drawLabel(valueTemp, unit, textHaloPaint);
        drawLabel(valueTemp, unit, textPaint);
    }

    private void drawTicks(float deltaPixels, Paint paint) {
        // A horizontal bar at y 25 runs between two end ticks. The ticks go from y 10 to 40 at x 5
        // and at x deltaPixels + 5.
        canvas.drawLine(7, 25, deltaPixels + 3, 25, paint);
        canvas.drawLine(5, 10, 5, 40, paint);
        canvas.drawLine(deltaPixels + 5, 10, deltaPixels + 5, 40, paint);
    }

    private void drawLabel(int valueTemp, String unit, Paint paint) {
        // The label is drawn at x 12 with its baseline at y 18, above the bar. The unit string
        // already starts with a space.
        canvas.drawText(String.valueOf(valueTemp) + unit, 12, 18, paint);
    }

    private void initLabels() {
        this.unitLabels.put(LengthUnit.FOOT, " FOOT");
        this.unitLabels.put(LengthUnit.MILE, " MILE");
        this.unitLabels.put(LengthUnit.METER, " м");
        this.unitLabels.put(LengthUnit.KILOMETER, " Км");
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        if (e == Map.UPDATE_EVENT) {
            return;
        }

        float deltaPixels = 0;
        int value = 0;
        double latitude = MercatorProjection.toLatitude(mapPosition.y);
        if (!firstUpdate) {
            // The small-change skip applies only once firstUpdate is false. It requires both the
            // zoom test and a latitude change under 0.2 degrees.
            double zoomFactor = -1 / mapPosition.scale;
            boolean smallZoomChange = zoomFactor < 1.1 && zoomFactor > 0.9;
            if (smallZoomChange && Math.abs(lastLatitude - latitude) < 0.2)
                return;
        }
        lastLatitude = latitude;
        // Ground resolution in metres per pixel. Dividing by 0.3048 gives feet per pixel, since
        // one foot is 0.3048 m.
        double groundResolution = MercatorProjection.groundResolutionWithScale(latitude,
                mapPosition.scale);
        if (imperial) {
            groundResolution /= 0.3048;
        }
        int[] scales;
        if (imperial) {
            scales = imperialScales;
        } else {
            scales = metricScales;
        }
        // Example: at 10 m per pixel, 5000 m would need 500 px, while 2000 m needs 200 px, which
        // is under 240. That gives a 200 pixel bar labelled 2 with the kilometre unit. If no entry
        // fits, the last entry, 1, is kept with its computed width.
        for (int i = 0; i < scales.length; ++i) {
            value = scales[i];
            deltaPixels = (float) value / (float) groundResolution;
            if (deltaPixels < 240) {
                break;
            }
        }
        synchronized (androidBitmap) {
            drawScale(deltaPixels, value);
        }
        bitmapRenderer.updateBitmap();
        firstUpdate = false;
    }
}
