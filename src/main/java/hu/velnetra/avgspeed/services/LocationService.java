/*
 * Runs a foreground service that turns location fixes into a speed measurement. onLocationChanged
 * updates speed, distance, moving and elapsed time, the altitude range and the average speed, and
 * it can add track points. Start, pause and stop arrive as broadcasts from the notification or
 * from app screens. Refresh broadcasts ask the service to post its values or track on the
 * EventBus, or to restart location updates. A handler repeats a 3 second idle tick and a 5 minute
 * backup of a running measurement into shared preferences, which onCreate restores as paused.
 * Stopping saves the measurement, and optionally its track and a KML file, then resets the
 * counters.
 */
package hu.velnetra.avgspeed.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.LocationInfo;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.SpeedCalculator;
import hu.velnetra.avgspeed.database.TrackPoint;
import hu.velnetra.avgspeed.database.Trip;
import hu.velnetra.avgspeed.events.ServiceMessage;
import hu.velnetra.avgspeed.events.TrackingState;
import hu.velnetra.avgspeed.util.GeoUtils;
import hu.velnetra.avgspeed.util.KmlExporter;
import hu.velnetra.avgspeed.route.RouteMarker;
import hu.velnetra.avgspeed.route.RoutePoints;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocationService extends Service implements LocationListener {

    private SharedPreferences preferences;
    private LocationManager locationManager;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver refreshReceiver;
    private final Handler handler = new Handler();

    /**
     * Until a start broadcast arrives or a backup is restored, fixes are only forwarded and never
     * measured.
     */
    private TrackingState state = TrackingState.STOPED;
    private float speed = 0;
    private long elapsedTime = 0;//pause excluded
    private long movingTime = 0;//stop and pause excluded
    /**
     * The distance is in meters: it is the sum of Location.distanceTo between accepted consecutive
     * fixes.
     */
    private float distance = 0;
    /**
     * This is a time-weighted mean of fix speeds, kept in step with elapsedTime in
     * onLocationChanged.
     */
    private double averageSpeed = 0;
    private float maxSpeed = 0;
    /**
     * When both maxAltitude and minAltitude are 0, the range is treated as not yet set.
     */
    private double maxAltitude = 0;
    private double minAltitude = 0;
    private double altitude = 0;
    /**
     * A value of -1 means no accuracy is known. It is set on stop and in idle posts.
     */
    private float accuracy = -1;
    /**
     * This is the baseline for speed, distance and time deltas. It only holds fixes that passed
     * the accuracy tolerance.
     */
    private Location lastLocation;
    /**
     * This is the last fix added to the track, used to space track points by distance.
     */
    private Location lastRecordedLocation;
    /**
     * Counts 3 second ticks since the last value post. Fixes and broadcasts reset it to 0.
     */
    private int idleTicks=0;
    private List<TrackPoint> trackPoints = new LinkedList<TrackPoint>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through broadcasts.
        return null;
    }

    // Shows the foreground notification with start, pause and stop actions
    private void updateNotification() {

        // Intents that differ only in their extras match for PendingIntent purposes. The distinct
        // request codes 1, 2 and 3 keep FLAG_UPDATE_CURRENT from merging the three actions into
        // one.
        PendingIntent pendingStartIntent = PendingIntent.getBroadcast(this, 1, new Intent("android.intent.action.STATE").putExtra(
                "state", TrackingState.STARTED), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(this, 2, new Intent("android.intent.action.STATE").putExtra(
                "state", TrackingState.PAUSED), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(this, 3, new Intent("android.intent.action.STATE").putExtra(
                "state", TrackingState.STOPED), PendingIntent.FLAG_UPDATE_CURRENT);

        // While a measurement is running, the start action is labelled restart, because start()
        // then stops and starts again.
        NotificationCompat.Action startAction = new NotificationCompat.Action.Builder(SpeedCalculator.getStateIcon(TrackingState.STARTED),
                state.equals(TrackingState.STARTED) ? getText(R.string.button_restart) : getText(R.string.button_start)
                , pendingStartIntent).build();

        NotificationCompat.Action pauseAction = new NotificationCompat.Action.Builder(SpeedCalculator.getStateIcon(TrackingState.PAUSED),
                getText(R.string.button_pause), pendingPauseIntent).build();

        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(SpeedCalculator.getStateIcon(TrackingState.STOPED),
                getText(R.string.button_stop), pendingStopIntent).build();

        // The three control buttons are shown unless the "notificationControll" preference is
        // false.
        boolean notificationControlls = AvgSpeedApplication.preferences.getBoolean("notificationControll", true);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "avgspeed_channel_01")
                        .setSmallIcon(SpeedCalculator.getStateIcon(state))
                        .setOngoing(true)
                        .setContentTitle(getText(R.string.app_name))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentText(getText(SpeedCalculator.getStateText(state)));
        if(notificationControlls){
            builder.addAction(startAction).addAction(pauseAction).addAction(stopAction);
        }

        // On Android O and later, notifications need a channel. Creating a channel with an
        // existing id does not add another channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = "avgspeed_controll";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("avgspeed_channel_01", name, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = builder.build();
        // Using the same id each time makes every call replace the one foreground notification.
        startForeground(997, notification);
    }

    private void saveMeasurement(Context context) {
        // Nothing is stored unless the measurement has both elapsed time and moving time. A second
        // stop therefore only clears the backup.
        if(elapsedTime>0 && movingTime>0 ){
            Date today = new Date();

            String dateFormat = context.getResources().getString(R.string.kml_name);
            // The date pattern comes from a string resource. The formatted text names the
            // measurement, its track and its KML file.
            String date = new SimpleDateFormat(dateFormat).format(today);
            // The returned id is passed to saveTrack so the track is attached to this new row.
            Long measurementId = MeasurementDatabase.getInstance(LocationService.this)
                    .insertNamedMeasurement(date, today.getTime(), new LocationInfo(false, state,speed, elapsedTime,distance, averageSpeed, maxSpeed, altitude, maxAltitude, minAltitude, accuracy,movingTime));
            boolean tracking = AvgSpeedApplication.preferences.getBoolean("tracking", false);
            boolean saveKml = AvgSpeedApplication.preferences.getBoolean("saveKml", false);
            if ((tracking || saveKml) && trackPoints.size() > 0) {
                saveTrack(date, measurementId, saveKml);
            }
        }
        // The backup keys are cleared even when nothing was saved, so a later onCreate does not
        // restore a finished measurement.
        SharedPreferences.Editor edit = AvgSpeedApplication.preferences.edit();
        edit.putString("BACKUP_MEASUREMENT_DATA", null);
        edit.putString("BACKUP_TRACKING_DATA", null);
        edit.commit();
    }

    private void saveTrack(String name, Long measurementId, boolean createKml){
        // The Trip reuses the inserted measurement id, so updateMeasurement stores the encoded
        // track on that row.
        Trip trip = new Trip(measurementId, name, 2, "#000000", GeoUtils.encodeTrack(trackPoints));
        MeasurementDatabase.getInstance(this).updateMeasurement(trip);

        if(createKml){
            // The KML file needs storage permission. Without it only a toast appears, but the
            // database track above has already been saved.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (KmlExporter.export(name, 4, "#000000", trackPoints)) {
                    Toast.makeText(this, getResources().getString(R.string.saved_kml), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.requestPermissionMgs) + "\n" + getString(R.string.storagePermissionMgs), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startLocationUpdates(){
        // True selects the GPS provider and false selects the network provider.
        boolean gps = preferences.getBoolean("measurementWith", true);
        // samplingTime is the minimum interval in milliseconds and samplingDistance the minimum
        // distance in meters. A non-numeric stored value makes valueOf throw
        // NumberFormatException.
        long samplingTime = Long.valueOf(preferences.getString("samplingTime", "1000"));
        float samplingDistance = Float.valueOf(AvgSpeedApplication.preferences.getString("samplingDistance", "0"));
        // Without fine location permission, no updates are requested and the service gets no fixes
        // until updates are requested again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(
                    gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                    samplingTime, samplingDistance, this);
        } else {
            Toast.makeText(this, getString(R.string.requestPermissionMgs) + "\n" + getString(R.string.locationPermissionMgs), Toast.LENGTH_LONG).show();
        }
    }

    // Stores the running measurement as a ';' separated line, restored later as paused
    private void backupMeasurement() {
        // An empty measurement is not backed up, so a just-started run leaves any older backup
        // unchanged.
        if (elapsedTime <= 0 || movingTime <= 0) {
            return;
        }
        StringBuffer buff = new StringBuffer();
        // The state is always written as PAUSED, so a restored measurement waits for a start.
        // There are 11 values, each followed by ';'. String.split drops the trailing empty piece,
        // giving exactly the 11 fields that restoreBackup requires.
        buff.append(TrackingState.PAUSED).append(";")
                .append(speed).append(";")
                .append(elapsedTime).append(";")
                .append(distance).append(";")
                .append(averageSpeed).append(";")
                .append(maxSpeed).append(";")
                .append(altitude).append(";")
                .append(maxAltitude).append(";")
                .append(minAltitude).append(";")
                .append(accuracy).append(";")
                .append(movingTime).append(";");
        SharedPreferences.Editor edit = AvgSpeedApplication.preferences.edit();
        edit.putString("BACKUP_MEASUREMENT_DATA", buff.toString());
        boolean tracking = AvgSpeedApplication.preferences.getBoolean("tracking", false);
        boolean saveKml = AvgSpeedApplication.preferences.getBoolean("saveKml", false);
        // The track is backed up only when tracking or KML export is on and at least one point
        // exists.
        if ((tracking || saveKml) && trackPoints.size() > 0) {

            edit.putString("BACKUP_TRACKING_DATA",GeoUtils.encodeTrack(trackPoints));
        }
        // commit writes synchronously, so the backup is on disk before the method returns.
        edit.commit();
    }

    private void restoreBackup() {
        String data = AvgSpeedApplication.preferences.getString("BACKUP_MEASUREMENT_DATA", null);
        String extra = AvgSpeedApplication.preferences.getString("BACKUP_TRACKING_DATA", null);
        if (data != null) {
            String[] split = data.split(";");
            // Any other field count is ignored, and the service keeps its default STOPED state.
            if (split.length == 11) {
                state = TrackingState.valueOf(split[0]);
                speed = Float.valueOf(split[1]);
                elapsedTime = Long.valueOf(split[2]);
                distance = Float.valueOf(split[3]);
                averageSpeed = Double.valueOf(split[4]);
                maxSpeed = Float.valueOf(split[5]);
                altitude = Double.valueOf(split[6]);
                maxAltitude = Double.valueOf(split[7]);
                minAltitude = Double.valueOf(split[8]);
                accuracy = Float.valueOf(split[9]);
                movingTime = Long.valueOf(split[10]);
            }
        }
        // The track is restored separately, even when the measurement data was missing or
        // malformed.
        if (extra!=null){
            trackPoints = GeoUtils.decodeTrack(extra);
        }
    }

    private void registerListeners(){
        preferenceListener  = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                // Only a change of the provider preference is handled; all other keys are ignored
                // here.
                switch (s) {
                    case "measurementWith": {
                        if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED && locationManager!=null) {
                            // Removing the listener before requesting again leaves a single
                            // registration on the newly chosen provider.
                            locationManager.removeUpdates(LocationService.this);
                            startLocationUpdates();
                        }
                        break;
                    }
                }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a state extra is ignored, and the notification is not
                // refreshed.
                TrackingState msg = (TrackingState) intent.getSerializableExtra("state");
                if (msg == null) return;
                switch (msg) {
                    case STARTED: {
                        start(context);
                        break;
                    }
                    case STOPED: {
                        stop(context);
                        break;
                    }
                    case PAUSED: {
                        pause();
                        break;
                    }
                }
                /* force update */
                updateNotification();
                // The requested state is posted at once, so screens update without waiting for a
                // fix. This also resets the idle counter.
                EventBus.getDefault().post(new LocationInfo(false, msg,speed, elapsedTime,distance, averageSpeed, maxSpeed, altitude, maxAltitude, minAltitude, accuracy,movingTime));
                idleTicks=0;
            }
        };
        registerOwnReceiver(stateReceiver, "android.intent.action.STATE");

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ServiceMessage msg = (ServiceMessage) intent.getSerializableExtra("refresh");
                if (msg == null) return;
                switch (msg) {
                    case LOCATIONS: {
                        // The whole current track is posted, for example so a map can redraw the
                        // route.
                        EventBus.getDefault().post(new RoutePoints(trackPoints));
                        break;
                    }
                    case LOCATION_DATA: {
                        EventBus.getDefault().post(new LocationInfo(false, state, speed, elapsedTime, distance, averageSpeed, maxSpeed, altitude, maxAltitude, minAltitude, accuracy,movingTime));
                        idleTicks=0;
                        break;
                    }
                    // Requesting updates again applies changed provider or sampling preferences.
                    case RELOAD_LOCATION: {
                        if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED && locationManager != null) {
                            locationManager.removeUpdates(LocationService.this);
                            startLocationUpdates();
                        }
                        break;
                    }
                    case NOTIFICATION:{
                        updateNotification();
                        break;
                    }
                }
            }
        };
        registerOwnReceiver(refreshReceiver, "android.intent.action.REFRESH");
    }

    // Only this app (its screens and its notification) may send the service its broadcasts
    private void registerOwnReceiver(BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action), getPackageName() + ".permission.CONTROL", null);
        }
    }

    /**
     * Ticks every 3 seconds. With no fix or broadcast, ticks 1 and 2 post nothing, and tick 3
     * (about 9 seconds) posts the values with accuracy -1 and starts counting again.
     */
    private void scheduleUpdates(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                idleTicks++;
                if(idleTicks>2){//more than 2 idle ticks of 3 seconds
                    EventBus.getDefault().post(new LocationInfo(false, state, speed, elapsedTime, distance, averageSpeed, maxSpeed, altitude, maxAltitude, minAltitude, -1, movingTime));
                    idleTicks =0;
                }
                // Each run posts the next one, so the loop lasts until onDestroy clears the
                // handler.
                scheduleUpdates();
            }
        }, 3000);
    }

    /**
     * Runs every 5 minutes, but only writes a backup while the state is STARTED.
     */
    private void scheduleBackup(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(TrackingState.STARTED.equals(state)) {
                    backupMeasurement();
                }
                scheduleBackup();
            }
        }, 300000); // 5 minute
    }

    private void pause(){
        this.state = TrackingState.PAUSED;
        // Pausing backs up at once, so a paused measurement survives the service being killed.
        backupMeasurement();
    }

    private void start(Context context){
        if(!TrackingState.STARTED.equals(state)) {
            // Starting from PAUSED keeps the totals and resumes. Clearing both locations makes the
            // first new fix a fresh baseline, so time spent paused is not counted as one interval.
            state = TrackingState.STARTED;
            lastLocation = null;
            lastRecordedLocation = null;
        } else {//force stop if measurement already running
            // stop saves the running measurement and sets STOPED, so the recursive start takes the
            // first branch and begins a new measurement.
            stop(context);
            start(context);
        }
    }

    private void stop(Context context){
        // Saving happens before the reset, while the counters still hold the measurement's values.
        saveMeasurement(context);
        if(!TrackingState.STOPED.equals(state)) {
            state = TrackingState.STOPED;
            this.averageSpeed = 0;
            elapsedTime = 0;
            movingTime = 0;
            this.speed = 0;
            this.distance = 0;
            this.maxSpeed = 0;
            this.altitude = 0;
            this.maxAltitude = 0;
            this.minAltitude = 0;
            this.accuracy = -1;
            lastLocation = null;
            trackPoints = new LinkedList<TrackPoint>();
            lastRecordedLocation = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // preferences must be set before startLocationUpdates and registerListeners, because both
        // read it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(locationManager==null){
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            startLocationUpdates();
        }
        registerListeners();
        scheduleUpdates();
        // Restoring comes before updateNotification, so the first notification shows the restored
        // PAUSED state.
        restoreBackup();
        scheduleBackup();
        updateNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && locationManager!=null) {
            // Removing the listener stops further fixes from reaching a destroyed service.
            locationManager.removeUpdates(LocationService.this);
        }
        if(stateReceiver!=null)
            unregisterReceiver(stateReceiver);
        if(refreshReceiver!=null)
            unregisterReceiver(refreshReceiver);
        if(preferenceListener!=null)
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // Passing null removes both repeating runnables along with any other queued work.
        handler.removeCallbacksAndMessages(null);
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every raw fix is posted, even while stopped, for example to show the current position.
        EventBus.getDefault().post(location);
        if (TrackingState.STOPED.equals(state) ){
            return;
        }
        // A tolerance of 0 turns off accuracy filtering. Otherwise a fix is measured only if its
        // reported accuracy in meters is no larger than the tolerance.
        float accuracyTolerance = Float.valueOf(preferences.getString("measurementAccuary", "0"));
        this.accuracy=location.getAccuracy();
        // Deltas are only taken between fixes from the same provider. The first fix after a start
        // only becomes the baseline.
        if(this.lastLocation != null && location.getProvider().equals(this.lastLocation.getProvider())) {
            // check accuracy settings

            if(accuracyTolerance == 0 || accuracyTolerance >= this.accuracy) {
                long samplingTime = Long.valueOf(preferences.getString("samplingTime", "1000"));
                long distanceFromLast = SpeedCalculator.distanceMeters(
                        location.getLatitude(), location.getLongitude(), this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
                long timeFromLast = location.getTime() - this.lastLocation.getTime();
                // Movements under 1 meter count as standing still. The speed becomes 0 and no
                // distance or moving time is added.
                if(distanceFromLast<1){//if didn't move then set speed to 0
                    this.speed = 0;
                } else {//setup lastspeed
                    this.speed = location.getSpeed();
                    // Distance and moving time grow only when not paused and when the fix reports
                    // a speed, or when the gap exceeds the sampling interval.
                    if (!TrackingState.PAUSED.equals(this.state) && (this.speed > 0 || timeFromLast > samplingTime)) {
                        this.distance += location.distanceTo(this.lastLocation);
                        this.movingTime += timeFromLast;
                    }
                }
                this.altitude = location.getAltitude();
                // While paused, the speed and altitude still update, but the maximum, altitude
                // range, average and elapsed time are frozen.
                if (!TrackingState.PAUSED.equals(this.state)){
                    if (this.maxSpeed < this.speed) {
                        this.maxSpeed = this.speed;
                    }
                    //setup maxAltditude
                    if (this.maxAltitude == 0 && this.minAltitude == 0) {
                        // The first measured altitude sets both ends of the range.
                        this.maxAltitude = this.altitude;
                        this.minAltitude = this.altitude;
                    } else {
                        // Because of the else-if, a new maximum skips the minimum check. For
                        // example, altitudes 100, 120, 90 give a maximum of 120 and a minimum of
                        // 90.
                        if (this.altitude > this.maxAltitude) {
                            this.maxAltitude = this.altitude;
                        } else if (this.minAltitude == 0 || this.altitude < this.minAltitude) {
                            this.minAltitude = this.altitude;
                        }
                    }
                    //calculate average speed
                    if (timeFromLast < 2 * samplingTime) {
                        // This is a time-weighted mean. With an average of 10, 60 elapsed seconds,
                        // and a 1 second interval at speed 20, it gives (600 + 20) / 61 ≈ 10.16.
                        // It is used only when the gap is under twice the sampling time, for
                        // example under 2000 ms with the default 1000.
                        double seconds = timeFromLast / 1000d;
                        double elapsedSeconds = elapsedTime / 1000d;
                        this.averageSpeed = ((this.averageSpeed * elapsedSeconds) + (this.speed * seconds)) / (seconds + elapsedSeconds);
                    } else {
                        // Longer gaps, for example after lost signal, are averaged by
                        // SpeedCalculator from the two positions instead of the last reported
                        // speed.
                        this.averageSpeed = SpeedCalculator.calculateAverageSpeed(
                                location, lastLocation, this.averageSpeed, elapsedTime, timeFromLast);
                    }
                    // Elapsed time counts every accepted interval that is not paused, including
                    // intervals spent standing still.
                    elapsedTime += timeFromLast;
                }
            }
        }
        // This is the same tolerance test as above. A rejected fix keeps the old baseline, so the
        // next interval spans over it.
        if(accuracyTolerance == 0 || !(accuracyTolerance < location.getAccuracy())) {//should it save the last location
            lastLocation = location;
        }

        // The track point uses the raw fix, whatever its accuracy.
        TrackPoint p = new TrackPoint(location.getLongitude(), location.getLatitude(), location.getTime(), location.getSpeed());
        EventBus.getDefault().post(new LocationInfo(true, state,speed, elapsedTime,distance, averageSpeed, maxSpeed, altitude, maxAltitude, minAltitude, accuracy,movingTime));
        idleTicks=0;
        boolean tracking = AvgSpeedApplication.preferences.getBoolean("tracking", false);
        boolean saveKml = AvgSpeedApplication.preferences.getBoolean("saveKml", false);
        // This is the minimum spacing between track points in meters. With 0, every fix is
        // recorded.
        Integer trackSampling = Integer.valueOf(AvgSpeedApplication.preferences.getString("trackingPointDistance", "0"));
        if(TrackingState.PAUSED != state && (tracking || saveKml)) {
            // The first fix after a start is always recorded. With a spacing of 10, a fix 7 m from
            // the last point is skipped and a fix 12 m away is recorded.
            if(lastRecordedLocation==null || trackSampling.intValue() <= location.distanceTo(lastRecordedLocation)){
                trackPoints.add(p);
                EventBus.getDefault().post(p);
                lastRecordedLocation = location;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // The marker is posted only if GPS turns off before any accepted fix has set a baseline.
        if (lastLocation == null && LocationManager.GPS_PROVIDER.equals(provider)) {
            EventBus.getDefault().post(new RouteMarker());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If the system kills the service, it recreates it. onCreate then restores the backup in
        // the paused state.
        return START_STICKY;
    }
}
