/*
 * Wraps ActivityCompat permission requests with fixed request codes. The answers arrive later, in
 * the onRequestPermissionsResult of the activity that was passed in.
 */
package hu.velnetra.avgspeed.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Request codes are read back in onRequestPermissionsResult: 1 by MapActivity, 2 by
 * SettingsActivity, 12 by MenuActivity.
 */
public class PermissionHelper {

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    /**
     * Asks for location and storage together when either is not granted.
     */
    public static void requestMissingPermissions(Activity activity) {
        // If either permission is missing, both go into one request, so a user who granted only
        // one still sees both listed. When both are granted, nothing is requested.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
        }
    }
}
