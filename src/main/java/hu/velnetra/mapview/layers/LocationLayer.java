/*
 * Draws the user's location as a shader-painted marker and moves the map camera in response to
 * location fixes. setLocation stores each fix and moves or rotates the map according to the
 * current mode. It also converts the fix to Mercator coordinates and an accuracy radius, and flags
 * the change for the inner renderer. On the render side, update works out where the marker sits,
 * pinning it to the screen edge when the fix is outside the view. render then draws one quad whose
 * size, pulse and direction wedge depend on that result. A click on the icon checks the location
 * permission and cycles the modes, and subclasses hear of each click-driven change through
 * onModeChanged.
 */
package hu.velnetra.mapview.layers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.util.PermissionHelper;

import org.oscim.backend.GL;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.LayerRenderer;
import org.oscim.renderer.MapRenderer;
import org.oscim.utils.FastMath;
import org.oscim.utils.math.Interpolation;

import static org.oscim.backend.GLAdapter.gl;

@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class LocationLayer extends Layer {

    /**
     * Clicks cycle OFF, LOCATION, FOLLOW_LOCATION, DRIVE and then back to LOCATION. OFF is reached
     * again only through setMode or through the out-of-view reset in the click handler.
     */
    public enum Mode {
        OFF,
        LOCATION,
        FOLLOW_LOCATION,
        DRIVE
    }

    /**
     * From this zoom level up, a marker that is on screen is sized to the accuracy radius. Below
     * it the fixed size is used: at zoom 16 the scale uniform is 60, and at 17 it follows the
     * accuracy.
     */
    private final int SHOW_ACCURACY_ZOOM = 17;
    private ImageView location;
    private Map mMap;
    private Context context;
    private Mode mode = Mode.OFF;
    private Location lastKnownLocation;
    /**
     * The last fix in Mercator coordinates from MercatorProjection, the same space as
     * viewport.pos.x and y that the renderer subtracts.
     */
    private final Point mLocation = new Point();
    /**
     * The accuracy radius in map pixels at scale 1. render multiplies it by the viewport scale.
     */
    private double mRadius;
    private float bearing = 0;
    /**
     * Set by setLocation and cleared by update, so a new fix forces the marker position to be
     * recomputed even when the viewport has not moved.
     */
    private boolean isLocationChange = false;

    public LocationLayer(ImageView location, Context context, Map map) {
        super(map);

        this.location = location;
        this.mMap = map;
        this.context = context;

        addHandler();

        mRenderer = new LocationRenderer(map);
    }

    private void addHandler() {
        this.location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestLocationPermission((Activity) context);
                } else {
                    if (lastKnownLocation != null) {
                        // In LOCATION mode, if the fix is outside the visible box the mode drops
                        // to OFF. This tap then moves to LOCATION again and re-centres on the fix
                        // instead of advancing to FOLLOW_LOCATION.
                        if (!mMap.getBoundingBox(0).contains(new GeoPoint(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())) &&
                                Mode.LOCATION.equals(mode)) {
                            mode = Mode.OFF;
                        }

                        switch (mode) {
                            case OFF:
                                Toast.makeText(context, context.getString(R.string.location_off), Toast.LENGTH_SHORT).show();
                                setMode(Mode.LOCATION, true);
                                break;
                            case LOCATION:
                                Toast.makeText(context, context.getString(R.string.location_follow), Toast.LENGTH_SHORT).show();
                                setMode(Mode.FOLLOW_LOCATION, true);
                                break;
                            case FOLLOW_LOCATION:
                                Toast.makeText(context, context.getString(R.string.location_drive), Toast.LENGTH_SHORT).show();
                                setMode(Mode.DRIVE, true);
                                break;
                            case DRIVE:
                                Toast.makeText(context, context.getString(R.string.location_off), Toast.LENGTH_SHORT).show();
                                setMode(Mode.LOCATION, true);
                                break;
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.location_no), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * runListener is true only for clicks, so the public setMode changes the state and camera
     * without calling onModeChanged.
     */
    private void setMode(Mode mode, boolean runListener) {
        this.mode = mode;
        if (runListener) {
            onModeChanged(mode);
        }

        MapPosition mapPosition = mMap.getMapPosition();
        switch (mode) {
            case LOCATION:
                if (lastKnownLocation != null) {
                    // The camera is animated only when a fix exists. Before the first fix,
                    // LOCATION only resets tilt and rotation.
                    mMap.animator().animateTo(new GeoPoint(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
                }
                // falls through: LOCATION also resets tilt and rotation
            case OFF:
                mapPosition.setTilt(0f);
                mMap.setMapPosition(mapPosition);
                mMap.viewport().setRotation(0);
                break;
            case FOLLOW_LOCATION:
                mapPosition.setTilt(0f);
                mMap.setMapPosition(mapPosition);
                break;
            case DRIVE:
                mapPosition.setTilt(60f);
                mMap.setMapPosition(mapPosition);
                break;
        }
        mMap.render();
        mMap.updateMap(true);
    }

    public abstract void onModeChanged(Mode mode);

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        setMode(mode, false);
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * The location must not be null, because its fields are read after the switch in every mode.
     * In FOLLOW_LOCATION the map moves only when the fix leaves the visible box. In DRIVE every
     * fix rotates the map to the negated bearing and re-centres it.
     */
    public void setLocation(Location location) {
        this.lastKnownLocation = location;

        switch (mode) {
            case FOLLOW_LOCATION:
                GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                if (!mMap.getBoundingBox(0).contains(geoPoint)) {
                    mMap.animator().animateTo(geoPoint);
                }
                break;
            case DRIVE:
                mMap.viewport().setRotation(-location.getBearing());
                mMap.animator().animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
                break;
        }

        mMap.render();
        mMap.updateMap(true);

        mLocation.x = MercatorProjection.longitudeToX(location.getLongitude());
        mLocation.y = MercatorProjection.latitudeToY(location.getLatitude());

        // Accuracy in metres divided by metres per pixel at scale 1 gives the radius in scale-1
        // pixels. For example, 20 m of accuracy at 10 m per pixel gives 2.
        mRadius = location.getAccuracy()
                / MercatorProjection.groundResolutionWithScale(location.getLatitude(), 1);

        this.bearing = location.getBearing();

        ((LocationRenderer) mRenderer).setAnimating(true);
        this.isLocationChange = true;
    }

    public class LocationRenderer extends LayerRenderer {
        /**
         * True while the ticker keeps requesting renders. setAnimating acts only when this value
         * changes.
         */
        private boolean animating;
        private long startTime;
        /**
         * The scale uniform used when the marker is off screen, or on screen below
         * SHOW_ACCURACY_ZOOM.
         */
        private final float markerSize = 60;

        /**
         * The marker centre in Mercator coordinates after pinning to the view. update writes it
         * and render reads it.
         */
        private final Point position = new Point();
        private final Point screenPoint = new Point();
        /**
         * False when the fix is within 5 pixels of an edge or beyond it. render then pulses the
         * marker and leaves out the accuracy size and direction wedge.
         */
        private boolean onScreen;

        /**
         * Stays 0 until createProgram gets a non-zero program from GLShader.
         */
        private int program = 0;
        private int positionHandle;
        private int mvpHandle;
        private int scaleHandle;
        private int phaseHandle;
        private int dirHandle;
        private boolean initialized;
        private final Box bbox = new Box();

        public LocationRenderer(Map map) {
        }


        /**
         * The position within a 2000 ms cycle, as a fraction from 0 to 1. For example, 500 ms
         * after startTime gives 0.25, and 2500 ms gives 0.25 again.
         */
        private float phase() {
            return ((MapRenderer.frametime - startTime) % 2000) / 2000f;
        }

        private void setAnimating(boolean animate) {
            if (animating != animate) {
                animating = animate;
            } else {
                return;
            }

            // startTime restarts the pulse cycle each time animation switches on. The ticker keeps
            // rescheduling itself only while animating is true.
            if (animate) {
                final Runnable ticker = new Runnable() {
                    long startedAt;

                    @Override
                    public void run() {
                        if (!animating) {
                            return;
                        }

                        long sinceStart = SystemClock.elapsedRealtime() - startedAt;
                        // The delay never exceeds 50 ms, so renders are requested at least that
                        // often while animating.
                        mMap.postDelayed(this, Math.min(50, sinceStart));
                        mMap.render();
                    }
                };

                startTime = SystemClock.elapsedRealtime();
                mMap.postDelayed(ticker, 50);
            }
        }

        private boolean createProgram() {
            // Scales the quad by u_scale times u_phase, and passes the unscaled quad position on
            // as v_tex. In the fragment shader, len = 1 - length(v_tex) is therefore largest at
            // the centre.
            String vertexShader = ""
                    + "precision mediump float;"
                    + "uniform mat4 u_mvp;"
                    + "uniform float u_phase;"
                    + "uniform float u_scale;"
                    + "attribute vec2 a_pos;"
                    + "varying vec2 v_tex;"
                    + "void main() {"
                    + "  gl_Position = u_mvp * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);"
                    + "  v_tex = a_pos;"
                    + "}";

            // When u_dir is zero, the quad is filled with blue that fades with distance from the
            // centre. Otherwise the shader builds rings whose thresholds are in units of 1 /
            // u_scale. d is 0.4 where the pixel lies within 60 degrees of u_dir (dot above 0.5)
            // and 0.7 elsewhere. For example, dot 1 gives d 0, step 0 and clamp 0.4, while dot 0
            // gives step 1 and 0.7.
            String fragmentShader = ""
                    + "precision mediump float;"
                    + "varying vec2 v_tex;"
                    + "uniform float u_scale;"
                    + "uniform float u_phase;"
                    + "uniform vec2 u_dir;"
                    + "void main() {"
                    + "  float len = 1.0 - length(v_tex);"
                    + "  if (u_dir.x == 0.0 && u_dir.y == 0.0){"
                    + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * len;"
                    + "  } else {"
                    + "  float a = smoothstep(0.0, 2.0 / u_scale, len);"
                    + "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);"
                    + "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));"
                    + "  vec2 dir = normalize(v_tex);"
                    + "  float d = 1.0 - dot(dir, u_dir); "
                    + "  d = clamp(step(0.5, d), 0.4, 0.7);"
                    + "  a = d * (a - (b + c)) + c;"
                    + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * a;"
                    + "}"
                    + "}";

            // A zero result means creation failed. The handles are looked up only after success,
            // so they all belong to the stored program.
            int program = GLShader.createProgram(vertexShader, fragmentShader);

            if (program == 0) {
                return false;
            }

            this.program = program;
            positionHandle = gl.getAttribLocation(this.program, "a_pos");
            mvpHandle = gl.getUniformLocation(this.program, "u_mvp");
            phaseHandle = gl.getUniformLocation(this.program, "u_phase");
            scaleHandle = gl.getUniformLocation(this.program, "u_scale");
            dirHandle = gl.getUniformLocation(this.program, "u_dir");

            return true;
        }

        @Override
        public void render(GLViewport viewport) {
            // Each frame sets the GL state, binds the shared quad buffer to a_pos, and ends by
            // drawing four vertices as a triangle strip.
            GLState.useProgram(program);
            GLState.blend(true);
            GLState.test(false, false);
            GLState.enableVertexArrays(positionHandle, -1);
            MapRenderer.bindQuadVertexVBO(positionHandle);

            boolean showAccuracy = false;

            // Makes sure the pulse ticker is running. Once animating is true, repeated calls
            // return at once.
            setAnimating(true);

            // Off screen, the scale is always 60. On screen below zoom 17 it is also 60. On screen
            // at 17 or above, it is the accuracy radius times the viewport scale. showAccuracy is
            // true exactly when the marker is on screen.
            float scale;
            if (!onScreen) {
                scale = markerSize;
            } else {
                if (viewport.pos.zoomLevel >= SHOW_ACCURACY_ZOOM) {
                    scale = (float) (mRadius * viewport.pos.scale);
                } else {
                    scale = markerSize;
                }
                showAccuracy = true;
            }

            gl.uniform1f(scaleHandle, scale);

            // The offset from the view centre in Mercator units is multiplied by Tile.SIZE and the
            // viewport scale to give the pixel translation. viewproj is then applied on top.
            double x = position.x - viewport.pos.x;
            double y = position.y - viewport.pos.y;
            double scaleMatrix = Tile.SIZE * viewport.pos.scale;

            viewport.mvp.setTransScale(
                    (float) (x * scaleMatrix),
                    (float) (y * scaleMatrix),
                    1);

            viewport.mvp.multiplyMM(viewport.viewproj, viewport.mvp);
            viewport.mvp.setAsUniform(mvpHandle);

            // pulse the marker while the location is off screen
            if (!showAccuracy) {
                // t runs from 1 to 0 and back to 1 over each cycle, for example phase 0.25 gives t
                // 0.5. The phase uniform is 0.8 + 0.2 * d, which is 0.8 at t 0 and 1.0 at t 1.
                float t = Math.abs(phase() - 0.5f) * 2;
                float d = Interpolation.swing.apply(t);

                gl.uniform1f(phaseHandle, 0.8f + (d * 0.2f));
            } else {
                gl.uniform1f(phaseHandle, 1);
            }


            if (showAccuracy && onScreen) {

                // Subtracting 90 from the bearing gives the shader angle. A bearing of 90 gives
                // angle 0 and direction (1, 0), and a bearing of 0 gives (0, -1). The zero vector
                // in the else branch selects the plain fading fill.
                float angle = bearing - 90;
                gl.uniform2f(dirHandle,
                        (float) Math.cos(Math.toRadians(angle)),
                        (float) Math.sin(Math.toRadians(angle)));
            } else {
                gl.uniform2f(dirHandle, 0, 0);
            }

            gl.drawArrays(GL.TRIANGLE_STRIP, 0, 4);
        }

        @Override
        public void update(GLViewport viewport) {
            // The program is created lazily on the first update, on the render thread.
            if (!initialized) {
                createProgram();
                initialized = true;
            }

            if (!LocationLayer.this.isEnabled()) {
                setReady(false);
                return;
            }

            // Recomputing is skipped when the viewport is unchanged, the layer is already ready
            // and no new fix has arrived.
            if (!viewport.changed()
                    && isReady() && !isLocationChange) {
                return;
            } else {
                isLocationChange = false;
            }

            setReady(true);

            int width = mMap.getWidth();
            int height = mMap.getHeight();

            viewport.getBBox(bbox, 0);

            double screenX = mLocation.x;
            double screenY = mLocation.y;
            // A fix outside the view is clamped into the view box, so its screen point lands on
            // the edge nearest the fix.
            if (!bbox.contains(mLocation)) {
                screenX = FastMath.clamp(screenX, bbox.xmin, bbox.xmax);
                screenY = FastMath.clamp(screenY, bbox.ymin, bbox.ymax);
            }

            viewport.toScreenPoint(screenX, screenY, screenPoint);

            // toScreenPoint returns offsets from the screen centre, and adding half the size
            // converts them to pixels from the top-left. With a width of 1080, x 1077 is above
            // 1075, so it is pinned to 1080 and marked off screen.
            screenX = width / 2 + screenPoint.x;
            screenY = height / 2 + screenPoint.y;
            int border = 5;
            boolean onScreen = true;

            if (screenX > width - border) {
                screenX = width;
                onScreen = false;
            } else if (screenX < border) {
                screenX = 0;
                onScreen = false;
            }

            if (screenY > height - border) {
                screenY = height;
                onScreen = false;
            } else if (screenY < border) {
                screenY = 0;
                onScreen = false;
            }

            this.onScreen = onScreen;

            // Converts the possibly pinned pixel back to Mercator coordinates for render.
            viewport.fromScreenPoint(screenX, screenY, position);
        }
    }
}
