package hu.velnetra.mapview;

import android.app.Activity;
import android.os.Bundle;

import hu.velnetra.avgspeed.R;

import org.oscim.android.MapPreferences;
import org.oscim.android.MapView;
import org.oscim.map.Map;

/**
 * Base of the map screens: sets the map layout, keeps the MapView's lifecycle, and loads and saves
 * the map position under this class's name, where MapHistoryActivity stores a track's start.
 */
public class MapPositionKey extends Activity {

    protected MapView mMapView;
    protected Map mMap;
    private MapPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mMapView = (MapView) findViewById(R.id.mapView);
        mMap = mMapView.map();
        // The key is this class's name, not getClass(), so every map screen shares one saved
        // position.
        mPrefs = new MapPreferences(MapPositionKey.class.getName(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The position is loaded before the view resumes.
        mPrefs.load(mMap);
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        // Saved on every pause, so the next resume of any map screen starts from here.
        mPrefs.save(mMap);
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view is released before the activity is torn down.
        mMapView.onDestroy();
        super.onDestroy();
    }
}
