/*
 * Sets up process-wide state when the app starts: the instance and default shared preferences go
 * into static fields that other classes read directly, and the location service is started. It
 * then loads the lockedScreen flag, records the current version code when it differs from the
 * stored one, and clears the session values tilt, compass and location.
 */
package hu.velnetra.avgspeed;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hu.velnetra.avgspeed.util.AppVersion;
import hu.velnetra.avgspeed.services.LocationService;

public class AvgSpeedApplication extends Application {

	private static AvgSpeedApplication instance;

	public static SharedPreferences preferences;

	public static Intent serviceIntent;

	public boolean lockedScreen = false;

	public static AvgSpeedApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		serviceIntent = new Intent(getBaseContext(), LocationService.class);
		startService(serviceIntent);
		lockedScreen = preferences.getBoolean("lockedScreen", false);
		String oldVersion = preferences.getString("key_version_code", "");
		String version = AppVersion.getVersionCode(this);
		if (!version.equals(oldVersion)) {
			preferences.edit().putString("key_version_code", version).apply();
		}
		// commit writes the cleared values synchronously, so they are reset before onCreate
		// returns.
		SharedPreferences.Editor ed = preferences.edit();
		ed.putFloat("tilt", 0f);
		ed.putString("compass", null);
		ed.putString("location", null);
		ed.commit();
	}
}
