/*
 * Builds a map screen whose base tiles come from the source picked in shared preferences: an
 * offline map file, OSciMap vector tiles or online bitmap tiles. Optional building, label and
 * scale layers are added according to further preferences. Location and compass layers switch each
 * other off, and stored trips become path layers shown per trip preference. Tilt and the two layer
 * modes are saved to the instance Bundle and to shared preferences, and read back in onCreate and
 * onResume. Events from EventBus feed location updates, a live tracked path and the LocationInfo
 * hook between onStart and onStop.
 */
package hu.velnetra.avgspeed.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.LocationInfo;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.TrackPoint;
import hu.velnetra.avgspeed.database.Trip;
import hu.velnetra.avgspeed.events.ServiceMessage;
import hu.velnetra.avgspeed.map.LayerSettingsActivity;
import hu.velnetra.avgspeed.map.MapThemes;
import hu.velnetra.avgspeed.map.MapTileSources;
import hu.velnetra.avgspeed.route.RoutePoints;
import hu.velnetra.mapview.MapPositionKey;
import hu.velnetra.mapview.compass.CompassLayer;
import hu.velnetra.mapview.layers.LocationLayer;
import hu.velnetra.mapview.layers.ScaleBarLayer;
import hu.velnetra.slidinguppanel.ScrollOffsetHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.oscim.android.cache.TileCache;
import org.oscim.backend.canvas.Color;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.buildings.S3DBTileLayer;
import org.oscim.layers.tile.vector.OsmTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.theme.ThemeLoader;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.bitmap.BitmapTileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MapActivity extends MapPositionKey {
    /**
     * Set only on the online bitmap path, where it is drawn above the optional vector layer.
     */
    protected BitmapTileLayer mBitmapLayer;
    /**
     * Set by the OSciMap and bitmap paths; the offline path keeps its vector layer in a local
     * instead.
     */
    protected VectorTileLayer mVectorLayer;
    protected SlidingUpPanelLayout mLayout;
    /**
     * Holds the most recently configured source; on the bitmap path it is replaced by the OSciMap
     * source once labels or S3DB buildings are wanted.
     */
    private TileSource mTileSource;
    /**
     * One cache per kind of tile source; each is created only when its source is set up, so
     * onDestroy null-checks all three.
     */
    private TileCache mCache, mS3dbCache, mBitmapCache;
    private LocationLayer locationLayer;
    private CompassLayer compassLayer;
    /**
     * Trip id to its path layer, filled once in onCreate; refreshKmlLayer decides which of them
     * are on the map.
     */
    private Map<Long, PathLayer> kmlLayerMap;
    /**
     * The live route layer, replaced whole on each RoutePoints event and extended on each
     * TrackPoint event.
     */
    private PathLayer trackedPath;
    /**
     * Each of these three keys is used both in the instance Bundle and in shared preferences.
     */
    public final static String COMPASS = "compass";
    public final static String LOCATION = "location";
    public final static String TILT = "tilt";
    ViewFlipper mViewFlipper;

    /**
     * Pairs each layout with a fixed id, 0 or 1, returned by getId.
     */
    public enum MapDisplayLayout {
        MAP_DISPLAY(0), MAP_TRACKING_DISPLAY(1);
        private int id;

        MapDisplayLayout(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Uses the path stored under "fileChooser"; whether it names a readable map is decided later
     * by setMapFile.
     */
    private File getMapFile() {
        return new File(AvgSpeedApplication.preferences.getString("fileChooser", ""));
    }

    /**
     * Returns true, so every tile source set up here gets a disk cache.
     */
    private boolean useCache() {
        return true;
    }

    private boolean showLabels() {
        return AvgSpeedApplication.preferences.getBoolean("labelOnKey", true);
    }

    private boolean showPoi() {
        return AvgSpeedApplication.preferences.getBoolean("poiOnKey", false);
    }

    /**
     * Defaults to true, and picks both the map theme and the status bar colour.
     */
    private boolean isLight(){
        return AvgSpeedApplication.preferences.getBoolean("darkOrLightMode", true);
    }

    /**
     * Returns true, so buildings on the OSciMap and bitmap paths come from the online S3DB layer.
     */
    private boolean isS3DB() {
        return true;
    }

    private boolean showBuildings() {
        return AvgSpeedApplication.preferences.getBoolean("buildingOnKey", false);
    }

    private boolean showScale() {
        return AvgSpeedApplication.preferences.getBoolean("scaleOnKey", false);
    }

    /**
     * Returns false and adds no layers when setMapFile rejects the path, letting onCreate fall
     * back or show its toast. The base map is set first because the building and label layers are
     * built on the vector layer it returns.
     */
    private boolean initMapsforgeTileSource(String path) {
        boolean success = false;
        MapFileTileSource mapFileTileSource = new MapFileTileSource();
        if (mapFileTileSource.setMapFile(path)) {
            VectorTileLayer l = mMap.setBaseMap(mapFileTileSource);
            setMapTheme();
            if (showBuildings())
                mMap.layers().add(new BuildingLayer(mMap, l));

            if (showLabels())
                mMap.layers().add(new LabelLayer(mMap, l));
            success = true;
        }
        return success;
    }

    /**
     * Replaces mTileSource with a new OSciMap4 source backed by "oSciMapTile.db"; the size passed
     * is 512 * 1024 = 524288.
     */
    private void initOSciMapTileCache() {
        mTileSource = new OSciMap4TileSource();
        if (useCache()) {
            mCache = new TileCache(MapActivity.this, null, "oSciMapTile.db");
            mCache.setCacheSize(512 * (1 << 10));           //  megás cache
            mTileSource.setCache(mCache);
        }
    }

    /**
     * Order matters: base map, then theme, then buildings, then labels, so labels sit above
     * buildings in the layer list.
     */
    private void initOSciMapTileSource() {

        initOSciMapTileCache();

        mVectorLayer = mMap.setBaseMap(mTileSource);
        setMapTheme();
        if (showBuildings())
            if ( isS3DB()) {
                initOnlineS3DBBuildingTileSource();
            } else {
                mMap.layers().add(new BuildingLayer(mMap, mVectorLayer));
            }
        if (showLabels())
            mMap.layers().add(new LabelLayer(mMap, mVectorLayer));

    }

    private void initOnlineBitmapTileSource(BitmapTileSource o) {
        mTileSource = o;
        if (mTileSource != null) {
            if (useCache()) {
                String cacheName = ((BitmapTileSource) mTileSource).getUrl().toString().replaceFirst("https?://", "").replaceAll("/", "-");
                mBitmapCache = new TileCache(MapActivity.this, null, cacheName);
                mBitmapCache.setCacheSize(512 * (1 << 10));           //  megás cache
                mTileSource.setCache(mBitmapCache);
            }
            mBitmapLayer = new BitmapTileLayer(mMap, mTileSource);
            // A vector layer is stacked under the bitmap layer only when labels or S3DB buildings
            // need vector data. initOSciMapTileCache replaces mTileSource and sets mCache, while
            // the bitmap cache stays in mBitmapCache; onDestroy disposes both.
            if (showLabels() || (showBuildings() && isS3DB())) {
                initOSciMapTileCache();

                mVectorLayer = new OsmTileLayer(mMap);
                mVectorLayer.setTileSource(mTileSource);
                  // The theme here depends only on showPoi, because setMapTheme and the light or
                  // dark preference are not used on this path.
                  if (showPoi()) {
                        mVectorLayer.setRenderTheme(ThemeLoader.load(VtmThemes.DEFAULT));
                } else {
                        mVectorLayer.setRenderTheme(ThemeLoader.load(MapThemes.DEFAULT_NO_POI));
                }
                mMap.layers().add(mVectorLayer);
            }
            // Added after the vector layer, so the bitmap tiles sit above it; buildings and labels
            // come after and stay on top.
            mMap.layers().add(mBitmapLayer);
            if (showBuildings())
                if ( isS3DB()) {
                    initOnlineS3DBBuildingTileSource();
                } else {
                    mMap.layers().add(new BuildingLayer(mMap, mVectorLayer));
                }
            if (showLabels())
                mMap.layers().add(new LabelLayer(mMap, mVectorLayer));
        }
    }

    /**
     * Building tiles exist only at zoom 16, cached in "s3db.db" with the same size as the other
     * caches.
     */
    private void initOnlineS3DBBuildingTileSource() {
        TileSource s3db =
                OSciMap4TileSource.builder()
                        .url("http://opensciencemap.org/tiles/s3db")
                        .zoomMin(16)
                        .zoomMax(16)
                        .build();

        if(useCache()){
            mS3dbCache = new TileCache(MapActivity.this, null, "s3db.db");
            mS3dbCache.setCacheSize(512 * (1 << 10));           //  megás cache
            s3db.setCache(mS3dbCache);
        }
        final S3DBTileLayer layer = new S3DBTileLayer(mMap, s3db,true,false);

        mMap.layers().add(layer);
    }

    /**
     * Four combinations: light or dark theme, each with or without points of interest.
     */
    private void setMapTheme(){
        if ( isLight() ) {
            if (showPoi()) {
                mMap.setTheme(VtmThemes.DEFAULT);
            } else {
                mMap.setTheme(MapThemes.DEFAULT_NO_POI);
            }
        } else {
            if (showPoi()) {
                mMap.setTheme(VtmThemes.TRONRENDER);
            } else {
                mMap.setTheme(MapThemes.TRONRENDER_NO_POI);
            }
        }
    }

    /**
     * Only resultCode 1 with action "reloadMap" and a true "reloadBaseMap" extra does anything;
     * the request code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( resultCode == 1 ) {

            String action = data.getStringExtra("action");
            if (action != null) {
                switch (action){

                    case "reloadMap":{
                        boolean reloadBaseMap = data.getBooleanExtra("reloadBaseMap", false);
                        if (reloadBaseMap){
                            refreshKmlLayer();
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once and used only for the status bar; the map theme reads the preference again in
        // setMapTheme.
        final boolean lightMode = isLight();
        if (AvgSpeedApplication.preferences.getBoolean("displayAlwaysOn",false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setStatusbarColor(lightMode);

        ImageView compassButton = (ImageView) findViewById(R.id.compass);
        ImageView locationButton = (ImageView) findViewById(R.id.buttonLocation);

        boolean mapReady = false;

        // With no stored provider the offline file is tried first and OpenStreetMap bitmap tiles
        // are the fallback. "OFFLINE" has no fallback, and an unknown value counts as ready with
        // no base map added.
        String tileProvider = AvgSpeedApplication.preferences.getString("mapSourceKey", null);

        if ( tileProvider == null){
            mapReady = initMapsforgeTileSource(getMapFile().getAbsolutePath());
            if ( ! mapReady ) {
                initOnlineBitmapTileSource(MapTileSources.openStreetMapSource.build());
                mapReady = true;
            }
        } else {
            switch (tileProvider) {

                case "OFFLINE":
                    mapReady =  initMapsforgeTileSource(getMapFile().getAbsolutePath());
                    break;
                case "OSCIM":
                    initOSciMapTileSource();
                    mapReady = true;
                    break;
                case "ARCGIS":
                    initOnlineBitmapTileSource(MapTileSources.satelliteSource.build());
                    mapReady = true;
                    break;
                case "MAPINK":
                    initOnlineBitmapTileSource(MapTileSources.openStreetMapSource.build());
                    mapReady = true;
                    break;
                default:
                    mapReady = true;
                    break;
            }
        }
        // ikonok

        kmlLayerMap = new HashMap<>();
        // Without a ready map none of these layers exist, so later code null-checks compassLayer
        // and locationLayer.
        if (mapReady) {
            if (showScale())
                mMap.layers().add(new ScaleBarLayer(mMapView));

            // The two overrides keep the modes exclusive: a mode change on either layer sets the
            // other to OFF.
            compassLayer = new CompassLayer(compassButton, this, mMap) {
                @Override
                public void onModeChanged(CompassLayer.Mode mode) {
                    locationLayer.setMode(LocationLayer.Mode.OFF);
                }
            };

            locationLayer = new LocationLayer(locationButton, this, mMap) {
                @Override
                public void onModeChanged(LocationLayer.Mode mode) {
                    compassLayer.setMode(CompassLayer.Mode.OFF);
                }
            };

            // Only the location layer goes into the map's layer list; the compass layer is kept
            // for its mode and disabled in onDestroy.
            mMap.layers().add(locationLayer);

            List<Trip> allTrip = MeasurementDatabase.getInstance(this).getAllMeasurements();

            for (Trip trip : allTrip) {

                // Only trips with both a route and a colour get a path layer; a colour that is not
                // a colour string throws here.
                if (trip.getEncodedRoute() != null && trip.getColor() != null) {

                    PathLayer layer = new PathLayer(
                            mMap,
                            Color.parseColor(trip.getColor()),
                            trip.getWidth());

                    // Layers are only stored here; refreshKmlLayer below adds those whose
                    // preference is on.
                    layer.setPoints(trip.getPoints());
                    kmlLayerMap.put(trip.getId(), layer);
                }
            }

            // Tilt defaults to 0. A mode is applied only when it is not OFF; Enum.valueOf throws
            // for a name that is not a constant.
            if (savedInstanceState != null) {
                MapPosition mapPosition = mMap.getMapPosition();
                mapPosition.setTilt(savedInstanceState.getFloat(TILT, 0));
                mMap.setMapPosition(mapPosition);

                String compassState = savedInstanceState.getString(COMPASS, null);
                if (compassState != null && compassLayer != null)
                    if (!CompassLayer.Mode.OFF.equals(CompassLayer.Mode.valueOf(compassState)))
                        compassLayer.setMode(CompassLayer.Mode.valueOf(compassState));

                String locationState = savedInstanceState.getString(LOCATION, null);
                if (locationState != null && locationLayer != null)
                    if (!LocationLayer.Mode.OFF.equals(LocationLayer.Mode.valueOf(locationState)))
                        locationLayer.setMode(LocationLayer.Mode.valueOf(locationState));

            }
            refreshKmlLayer();
        } else{
            Toast.makeText(this, getResources().getText(R.string.map_mot_exist), Toast.LENGTH_LONG).show();
        }

        // Tapping the faded area collapses the panel; the slide listener callbacks are empty.
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mLayout.setScrollableViewHelper(new ScrollOffsetHelper());
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mViewFlipper = (ViewFlipper) findViewById(R.id.vf);
    }

    @Override
    protected void onDestroy() {

        // Each cache exists only if its tile source path ran, hence the null checks.
        if (mCache != null) mCache.dispose();
        if (mS3dbCache != null) mS3dbCache.dispose();
        if (mBitmapCache != null) mBitmapCache.dispose();
        if (compassLayer != null) compassLayer.disable();

        locationLayer = null;
        compassLayer = null;
        kmlLayerMap = null;
        super.onDestroy();
    }

    /**
     * Request code 1; the settings activity's reply is handled in onActivityResult.
     */
    public void onLayerClick(View v) {
        startActivityForResult(new Intent(MapActivity.this, LayerSettingsActivity.class), 1);
    }

    /**
     * Typed as Object so one subscriber dispatches on the message class; it runs on the main
     * thread, as the map layers must be changed there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object message) {

        if (message instanceof Location) {
            onLocationChanged((Location) message);
        }else if( message instanceof RoutePoints ){
            // The old route layer is removed before a new one is built, so repeated RoutePoints
            // events leave one route on the map, drawn red at width 6.
            if ( mMap != null && AvgSpeedApplication.preferences.getBoolean("trackedPathOnKey",false)){
                if (trackedPath != null)
                    mMap.layers().remove(trackedPath);
                trackedPath = new PathLayer(mMap, ContextCompat.getColor(this, R.color.holo_red_dark), 6f);
                trackedPath.setPoints(((RoutePoints) message).getPoints());
                mMap.layers().add(trackedPath);
                mMap.updateMap(true);
                mMap.render();
            }
        } else if( message instanceof TrackPoint ) {
            // Points are appended only after a RoutePoints event has created the layer.
            if ( trackedPath != null && AvgSpeedApplication.preferences.getBoolean("trackedPathOnKey",false)){
                trackedPath.addPoint(((TrackPoint) message).getPoint());
            }
        }else if ( message instanceof LocationInfo && mMap != null && AvgSpeedApplication.preferences.getBoolean("mapDisplayOnKey",false)){
            refreshDisplay((LocationInfo) message);
        }
    }

    /**
     * Writes the same keys as onSaveInstanceState but into shared preferences, so the state
     * survives the activity being finished; commit writes synchronously before pausing.
     */
    @Override
    protected void onPause() {
        SharedPreferences.Editor editor = AvgSpeedApplication.preferences.edit();
        if ( mMap != null)
            editor.putFloat(TILT, mMap.getMapPosition().getTilt());
        if ( compassLayer != null )
            editor.putString(COMPASS, compassLayer.getMode().toString());
        if ( locationLayer != null )
            editor.putString(LOCATION, locationLayer.getMode().toString());
        editor.commit();
        super.onPause();
    }


    /**
     * Runs after onCreate, so these preference values replace the Bundle values restored there.
     * OFF modes are skipped, as in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MapPosition mapPosition = mMap.getMapPosition();
        mapPosition.setTilt( AvgSpeedApplication.preferences.getFloat(TILT, 0));
        mMap.setMapPosition(mapPosition);
        String compassState = AvgSpeedApplication.preferences.getString(COMPASS, null);
        if (compassState != null && compassLayer != null)
            if (!CompassLayer.Mode.OFF.equals(CompassLayer.Mode.valueOf(compassState)))
                compassLayer.setMode(CompassLayer.Mode.valueOf(compassState));
        String locationState = AvgSpeedApplication.preferences.getString(LOCATION, null);
        if (locationState != null && locationLayer != null)
            if (!LocationLayer.Mode.OFF.equals(LocationLayer.Mode.valueOf(locationState)))
                locationLayer.setMode(LocationLayer.Mode.valueOf(locationState));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMap != null)
            outState.putFloat(TILT, mMap.getMapPosition().getTilt());
        if (compassLayer != null)
            outState.putString(COMPASS, compassLayer.getMode().toString());
        if (locationLayer != null)
            outState.putString(LOCATION, locationLayer.getMode().toString());

    }

    /**
     * Earlier versions keep the default status bar; light mode uses dark blue, otherwise black.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStatusbarColor(boolean lightmode){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if ( lightmode )
                getWindow().setStatusBarColor(getResources().getColor(R.color.holo_blue_dark));
            else
                getWindow().setStatusBarColor( getResources().getColor(R.color.black));
        }
    }

    /**
     * Does nothing here; subclasses can override it to show LocationInfo data.
     */
    protected void refreshDisplay( LocationInfo event) {
    }

    /**
     * Registration pairs with unregister in onStop, so events arrive only while the activity is
     * visible. With tracked paths on, a broadcast carrying ServiceMessage.LOCATIONS is sent.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if( AvgSpeedApplication.preferences.getBoolean("trackedPathOnKey",false))
            sendBroadcast(new Intent("android.intent.action.REFRESH").putExtra("refresh", ServiceMessage.LOCATIONS));
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void onLocationChanged(Location location) {
        // No location layer exists when the map could not be set up
        if (location != null && locationLayer != null)
            locationLayer.setLocation(location);
    }
    /**
     * Called from onCreate and after the layer settings reply; it expects kmlLayerMap and mMap to
     * be set.
     */
    public void refreshKmlLayer() {

        for (Long id : kmlLayerMap.keySet()) {
            mMap.layers().remove(kmlLayerMap.get(id));
            if ( AvgSpeedApplication.preferences.getBoolean("layer_" + Long.toString(id), false)) {
                mMap.layers().add(kmlLayerMap.get(id));
            }
        }

        // Forces a redraw so added or removed layers show at once.
        mMap.updateMap(true);
        // Every stored trip layer is removed first and re-added only if its "layer_<id>"
        // preference is true, so calling this repeatedly never stacks duplicates. kmlLayerMap is
        // built in onCreate, and stays empty when the map was not ready.
        mMap.render();
    }

    /**
     * Handles only request code 1; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1: {

                // Pre-set to granted, so if the result arrays do not name ACCESS_FINE_LOCATION it
                // counts as granted. permissions and grantResults are read as parallel arrays.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);


                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for ACCESS_FINE_LOCATION
                Boolean locationAccepted = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if(locationAccepted){

                    // On grant, a broadcast carrying ServiceMessage.RELOAD_LOCATION is sent.
                    sendBroadcast(new Intent("android.intent.action.REFRESH").putExtra("refresh", ServiceMessage.RELOAD_LOCATION));

                    if ( locationLayer != null) {
                        if( locationLayer.getLastKnownLocation() != null ) {
                            Toast.makeText(this, getString(R.string.location_off), Toast.LENGTH_SHORT).show();
                            // onModeChanged is called directly so the compass is set to OFF before
                            // location mode is switched on.
                            locationLayer.onModeChanged(LocationLayer.Mode.LOCATION);
                            locationLayer.setMode(LocationLayer.Mode.LOCATION);
                        }else{
                            Toast.makeText(this, getString(R.string.location_no), Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    Toast.makeText(this, getString(R.string.requestPermissionMgs) + "\n" + getString(R.string.locationPermissionMgs), Toast.LENGTH_LONG).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
