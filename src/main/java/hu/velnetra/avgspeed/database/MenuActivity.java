/*
 * Base activity that owns a sliding side menu and handles the reply to the location and storage
 * permission request. initMenu creates the menu, and onBackPressed uses it without a null check,
 * so subclasses must call initMenu first. The menu receiver is registered in onResume and
 * unregistered in onPause, so it only listens while the activity is in the foreground. For request
 * code 12, a granted location permission triggers a REFRESH broadcast, and each denied permission
 * is named in a toast.
 */
package hu.velnetra.avgspeed.database;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.menu.MenuSetup;
import hu.velnetra.avgspeed.events.ServiceMessage;

import java.util.HashMap;
import java.util.Map;

public abstract class MenuActivity extends FragmentActivity {

	private SlidingMenu menu;
	private BroadcastReceiver receiver;

	protected void initMenu() {
		// The current field, which is null on the first call, is passed in and replaced by the
		// returned menu.
		menu = MenuSetup.createSlidingMenu(menu, this, SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so Back only toggles or shows the menu and never
		// finishes the activity here.
		if (menu.isShown()) {
			menu.toggle();
		} else {
			menu.showMenu();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 12: {
				// Both permissions start as granted, so one missing from the result arrays counts
				// as accepted; any entry present in the result overrides the default.
				Map<String, Integer> perms = new HashMap<String, Integer>();
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				for (int j = 0; j < permissions.length; j++) {
					perms.put(permissions[j], grantResults[j]);
				}
				Boolean locationAccepted = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				Boolean fileAccepted = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				// The RELOAD_LOCATION broadcast depends only on location being granted; storage
				// changes only the toast text.
				if (locationAccepted && fileAccepted) {
					sendBroadcast(new Intent("android.intent.action.REFRESH").putExtra("refresh", ServiceMessage.RELOAD_LOCATION));
				} else if (locationAccepted) {
					sendBroadcast(new Intent("android.intent.action.REFRESH").putExtra("refresh", ServiceMessage.RELOAD_LOCATION));
					Toast.makeText(this, getString(R.string.requestPermissionMgs) + "\n" + getString(R.string.storagePermissionMgs), Toast.LENGTH_LONG).show();
				} else if (fileAccepted) {
					Toast.makeText(this, getString(R.string.requestPermissionMgs) + "\n" + getString(R.string.locationPermissionMgs), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, getString(R.string.requestPermissionMgs) + "\n" + getString(R.string.locationPermissionMgs) + "\n" + getString(R.string.storagePermissionMgs), Toast.LENGTH_LONG).show();
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		receiver = MenuSetup.registerMenuReceiver(menu, this);
	}
}
