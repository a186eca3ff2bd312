/*
 * Base activity that applies display preferences when created, watches for preference changes, and
 * routes event-bus messages to subclass hooks. The listener is added in onCreate and removed in
 * onDestroy. It only updates the app-wide lockedScreen copy and sets restart, leaving it to
 * subclasses to act on restart. Between onStart and onStop, bus events arrive on the main thread:
 * GPS LocationInfo goes to onLocationChanged, other LocationInfo to onRefresh, and a RouteMarker
 * opens the system location settings.
 */
package hu.velnetra.avgspeed.database;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.route.RouteMarker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class PreferenceAwareActivity extends MenuActivity {

	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	/**
	 * Only ever set to true in this class, when a display-related preference changes.
	 */
	protected boolean restart = false;

	public abstract void onLocationChanged(LocationInfo info);

	public abstract void onRefresh(LocationInfo info);

	public abstract void restartActivity();

	/**
	 * The listener is kept in a field because SharedPreferences does not hold a strong reference
	 * to it, and onDestroy needs the same instance to unregister.
	 */
	private void addHandler() {
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// The lockedScreen case has no break, so it falls through and also sets restart.
				switch (key) {
					case "lockedScreen":
						AvgSpeedApplication.getInstance().lockedScreen = sharedPreferences.getBoolean("lockedScreen", false);
					case "darkOrLightMode":
					case "displayAlwaysOn":
					case "fullScreen":
						restart = true;
						break;
					default:
						break;
				}
			}
		};
		AvgSpeedApplication.preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags are only added here and never cleared, so a changed setting takes
		// effect once the activity is recreated.
		if (AvgSpeedApplication.preferences.getBoolean("displayAlwaysOn", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (AvgSpeedApplication.preferences.getBoolean("fullScreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		addHandler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AvgSpeedApplication.preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	// Receives every event posted to the bus, on the main thread
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Object m) {
		if (m instanceof LocationInfo) {
			LocationInfo locationInfo = (LocationInfo) m;
			if (locationInfo.isGps()) {
				onLocationChanged(locationInfo);
			} else {
				onRefresh(locationInfo);
			}
		} else if (m instanceof RouteMarker) {
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		// Unregistering before super.onStop stops bus events from reaching the activity while it
		// stops.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void setStatusbarColor(boolean day) {
		// setStatusBarColor exists only from Lollipop; the runtime check skips older devices, and
		// the annotation silences the API-level lint warning.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (day) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.holo_blue_dark));
			} else {
				getWindow().setStatusBarColor(getResources().getColor(R.color.black));
			}
		}
	}
}
