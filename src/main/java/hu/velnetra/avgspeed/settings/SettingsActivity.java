/*
 * Hosts the settings screens as a header list loaded from XML, with each header opening one of the
 * five settings fragments. isValidFragment accepts only those fragment classes. The action bar's
 * up button acts as back. Storage-permission results with request code 2 end in a toast when write
 * access was not granted.
 */
package hu.velnetra.avgspeed.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import hu.velnetra.avgspeed.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SettingsActivity extends PreferenceActivity {
    public SettingsActivity () {
    }

    @Override
    @TargetApi (Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment (String fragmentName) {
        // On newer platforms, PreferenceActivity asks this before showing a fragment named in an
        // intent, so any fragment class added to the header XML must also be listed here or it
        // will be refused.
        return SpecialSettings.class.getName ().equals (fragmentName) ||
               BaseSettings.class.getName ().equals (fragmentName) ||
               AverageSettings.class.getName ().equals (fragmentName) ||
               MapSettings.class.getName ().equals (fragmentName) ||
               BackupAndRestoreSettings.class.getName ().equals (fragmentName);
    }

    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders (List<Header> target) {
        super.onBuildHeaders (target);
        // The headers, and the fragments they open, come from the preferences XML resource.
        loadHeadersFromResource (R.xml.preferences, target);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Shows the up arrow without the logo; the arrow's clicks reach onOptionsItemSelected as
        // android.R.id.home.
        getActionBar ().setDisplayHomeAsUpEnabled (true);
        getActionBar ().setDisplayUseLogoEnabled (false);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater ().inflate (R.menu.action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        super.onOptionsItemSelected (item);
        switch (item.getItemId ()){
            case android.R.id.home:
                onBackPressed ();
                break;
        }
        // Returns true for every item, so the menu event is always treated as consumed.
        return true;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the request code whose results arrive here; other codes go to the
            // superclass.
            case 2: {
                Map<String, Integer> permissionsMap = new HashMap<String, Integer> ();
                // The storage entry starts as granted, so if the result arrays leave it out, for
                // example when the request is interrupted and the arrays are empty, no warning
                // appears.
                permissionsMap.put (Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++) {
                    permissionsMap.put (permissions[i], grantResults [i]);
                }
                // Example: permissions holding only WRITE_EXTERNAL_STORAGE with grantResults
                // PERMISSION_DENIED puts the denied value in the map, so storageGranted is false
                // and the long toast is shown.
                Boolean storageGranted = permissionsMap.get (Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if (!storageGranted) {
                    // The warning joins the general permission request text and the
                    // storage-specific text on two lines.
                    String storagePermissionMgs = getString (R.string.requestPermissionMgs) + "\n" + getString (R.string.storagePermissionMgs);
                    Toast.makeText (this, storagePermissionMgs, Toast.LENGTH_LONG).show ();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
            }
        }
    }
}
