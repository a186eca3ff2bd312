package hu.velnetra.avgspeed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.events.TrackingState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh application per test, without the singletons that Robolectric's
 * sandbox would otherwise carry over from an earlier test, and ways to act as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;

    @Before
    public void resetSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The names must match the private static fields. After a rename, getDeclaredField throws
        // NoSuchFieldException and every test fails.
        clearStatic(MeasurementDatabase.class, "instance");
        clearStatic(EventBus.class, "defaultInstance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the fields are static.
        field.set(null, null);
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected static void idle() {
        // Runs everything already queued on the main looper, including broadcasts and posted
        // runnables.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the notification's and the side menu's Start, Pause and Stop send. */
    protected void sendState(TrackingState state) {
        // The action and the "state" extra must match what the app's receiver reads.
        app.sendBroadcast(new Intent("android.intent.action.STATE").putExtra("state", state));
        idle();
    }

    /**
     * time is in milliseconds. All other fields are set as given.
     */
    protected static Location fix(long time, double latitude, double longitude, float speed, float accuracy, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        // Robolectric drops a fix that comes sooner than the requested interval by this clock
        location.setElapsedRealtimeNanos(time * 1000000L);
        // For example, a time of 2000 ms gives 2 000 000 000 ns.
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setAltitude(altitude);
        return location;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Map map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.mapView)).map();
    }

    protected static <T> List<T> layers(Activity activity, Class<T> type) {
        // Keeps the map's layer order. Empty when no layer is of the type.
        List<T> found = new ArrayList<>();
        for (Layer layer : map(activity).layers()) {
            if (type.isInstance(layer)) {
                found.add(type.cast(layer));
            }
        }
        return found;
    }

    /** Delivers a GPS fix through Robolectric's LocationManager to whoever listens. */
    protected void simulate(Location location) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Lets listeners on the main looper handle the fix before the test goes on.
        idle();
    }
}
