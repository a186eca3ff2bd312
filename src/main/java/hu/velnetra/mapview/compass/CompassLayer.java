/*
 * Links the device orientation sensor to a compass icon and, in the two ON modes, to the map's
 * rotation and tilt. Each sensor event turns the icon by the azimuth. The map follows the heading
 * only in ON_2D and ON_3D. Taps on the icon step through OFF, ON_2D and ON_3D, and each step goes
 * through setMode, which sets the tilt and rotation and reports the change through onModeChanged.
 * The constructor builds the listener before enable registers it, so a new instance receives
 * readings straight away.
 */
package hu.velnetra.mapview.compass;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import hu.velnetra.avgspeed.R;

import org.oscim.core.MapPosition;
import org.oscim.map.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class CompassLayer {

    /**
     * The click handler cycles through these states in order. ON_3D differs from ON_2D only in its
     * 60 degree tilt.
     */
    public enum Mode {
        OFF,
        ON_2D,
        ON_3D
    }

    private Context context;
    private ImageView compass;
    private Map mMap;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private SensorEventListener mListener;

    private Mode mode = Mode.OFF;
    /**
     * The last heading applied to the map, in degrees. Each new reading is compared with it to
     * filter out small changes.
     */
    private float mAngle = 0;

    public CompassLayer(ImageView compass, Context context, Map map) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        this.compass = compass;
        this.mMap = map;
        this.context = context;

        setListener();
        addHandler();
        enable();
    }

    private void addHandler() {
        this.compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case OFF:
                        Toast.makeText(context, context.getString(R.string.compass_2d), Toast.LENGTH_SHORT).show();
                        setMode(Mode.ON_2D, true);
                        break;
                    case ON_2D:
                        Toast.makeText(context, context.getString(R.string.compass_3d), Toast.LENGTH_SHORT).show();
                        setMode(Mode.ON_3D, true);
                        break;
                    case ON_3D:
                        Toast.makeText(context, context.getString(R.string.compass_off), Toast.LENGTH_SHORT).show();
                        setMode(Mode.OFF, true);
                        break;
                }
            }
        });
    }

    private void setListener() {
        this.mListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // For the orientation sensor, values[0] is the azimuth in degrees. The icon turns
                // on every event, including in OFF mode.
                compass.setRotation(event.values[0]);

                // The map is re-rotated only when the heading moves more than 0.25 degrees from
                // the last applied angle. From 10.0, a reading of 10.2 is ignored and 10.3
                // applies. mAngle is not updated in OFF mode, which resets it with the rotation.
                if ((Math.abs(event.values[0] - mAngle) > 0.25)) {
                    if (Mode.ON_2D.equals(mode) || Mode.ON_3D.equals(mode)) {
                        mAngle = event.values[0];
                        if (mMap != null) {
                            // The map is rotated by the negated heading, the opposite of the icon,
                            // which turns by the positive value.
                            mMap.viewport().setRotation(-mAngle);
                            mMap.updateMap(true);
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * runListener is true only for taps, so callers of the public setMode are not called back
     * through onModeChanged. The current position is read, its tilt is changed and written back,
     * and then render and updateMap redraw the map.
     */
    private void setMode(Mode mode, boolean runListener) {
        this.mode = mode;

        if (runListener) {
            onModeChanged(mode);
        }

        MapPosition mapPosition = mMap.getMapPosition();
        switch (mode) {
            case OFF:
                mapPosition.setTilt(0f);
                mMap.setMapPosition(mapPosition);
                mMap.viewport().setRotation(0);
                // Resetting the angle to 0 means the first reading after switching back on is
                // measured from 0. It is applied if it is more than 0.25 degrees away.
                mAngle = 0;
                break;
            case ON_2D:
                mapPosition.setTilt(0f);
                mMap.setMapPosition(mapPosition);
                break;
            case ON_3D:
                mapPosition.setTilt(60f);
                mMap.setMapPosition(mapPosition);
                break;
        }
        mMap.render();
        mMap.updateMap(true);
    }

    /**
     * Stops sensor updates and straightens the map but leaves the mode unchanged, so getMode still
     * reports the last mode.
     */
    public void disable() {
        mSensorManager.unregisterListener(mListener);
        this.mMap.viewport().setRotation(0);
    }

    public void enable() {
        mSensorManager.registerListener(this.mListener, mSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public abstract void onModeChanged(Mode mode);

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        setMode(mode, false);
    }
}
