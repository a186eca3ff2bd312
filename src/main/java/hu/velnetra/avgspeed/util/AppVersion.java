package hu.velnetra.avgspeed.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppVersion {

    /**
     * The manifest's versionCode as a string.
     */
    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed
            throw new IllegalStateException(e);
        }
    }

    /**
     * Date and time of a save time in ms, e.g. "2024.03.05 14:07".
     */
    public static String formatDate(long time) {
        // A new SimpleDateFormat per call, since instances are not thread-safe. It uses the
        // device's time zone and locale and a 24-hour clock.
        return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(time));
    }

    public static String format(long time) {
        // Gives the same output as formatDate.
        return formatDate(time);
    }

    /**
     * Clock time of a track point in the device's time zone.
     */
    public static String formatTimestamp(long time) {
        // 24-hour clock: a point at 14:07:09 local time gives "14:07:09".
        return new SimpleDateFormat("HH:mm:ss").format(new Date(time));
    }
}
